/*
 * Public fields for one message: purpose code, text, title, two URLs and friend ID.
 */
package net.selroria.xapi.unity;

public class SendMessageInfo {
    public int _nPurpose;
    public String _strMsg;
    public String _strTitle;
    public String _strImageURL;
    public String _strExeURLString;
    public String _strFriendUserID;
}
