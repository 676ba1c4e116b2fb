package air.net.selroria.games.CasinoStarSEAReal.resources;

public final class R {

    public static final class xml {
		public static final int network_security_config=0x7f0e0000;
	}
	 public static final class string {
	    	public static final int app_name = 0x7f0b001f;
	    }
	 public static final class integer {
	    	public static final int google_play_services_version = 0x7f080003;
	}
	 public static final class drawable {
	    	public static final int ic_notification = 0x7f06006f;
	 }
}
