package jp.brisarex;

import java.net.Socket;

/**
 * JP-Linkのクライアント側の接続
 */
public class jpClient extends jpLinkParent{
	/** サーバーのユニット名 */
	private String strServerUnit;

	/**
	 * サーバーに接続してユーザーとパスワードを送る
	 * @return boolean 接続を許可されたらtrue
	 */
	public boolean setGateOpen(String strServerName,int intPort,String strUser,String strPass){
		try{
			setStream(new Socket(strServerName,intPort));
			out.println(strUser);
			out.println(strPass);
			strServerUnit = in.readLine();
			if(strServerUnit == null || "".equals(strServerUnit)){
				Close();
				return false;
			}
			new Thread(this).start();
			return true;
		}catch(Exception e){
			return false;
		}
	}

	public void run(){
		setMoveConn(strServerUnit);
		setReceive();
	}
}
