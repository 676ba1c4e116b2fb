/*
 * Holds the custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package air.net.selroria.games.CasinoStarSEAReal;

public final class Manifest {
    public static final class permission {
		public static final String C2D_MESSAGE = "air.net.selroria.games.CasinoStarReal.permission.C2D_MESSAGE";
	}
}
