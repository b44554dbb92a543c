package jp.brisarex;

import java.net.Socket;

/**
 * JP-Linkのサーバー側の接続
 */
public class jpServ extends jpLinkParent{
	private Socket socAccept;

	public jpServ(Socket tmpSocket){
		socAccept = tmpSocket;
		new Thread(this).start();
	}

	public void run(){
		try{
			setStream(socAccept);
			String strUser = in.readLine();
			String strPass = in.readLine();
			if(!jplink.chkAccessUnit(strUser,strPass)){
				out.println("");
				jplink.setConnResult(strUser,false);
				Close();
				return;
			}
			out.println(JpCommandRunning.getLocalUnitNM("localunit"));
			setMoveConn(strUser);
			jplink.setConnResult(strUser,true);
		}catch(Exception e){
			Close();
			return;
		}
		setReceive();
	}
}
