/*
 * Thread that reads one server line at a time from a socket and passes each line to
 * IrcCore.parseLine until that returns true or reading fails.
 */
package jp.normevio;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

public class NetMgr extends Thread{
	private Socket socket;
	private InputStreamReader inStream;
	private BufferedReader br;

	/**
	 * Static, so every running instance uses the IrcCore given to the latest constructor.
	 */
	public static IrcCore Irc=null;
	public static diap ViewDiap=null;
	public static boolean log=false;

	public NetMgr(){

	}
	public NetMgr(Socket sock,IrcCore inIrc){
		socket=sock;
		Irc=inIrc;
	}

	public void run(){

		boolean done=false;


		try{
			inStream=new InputStreamReader(socket.getInputStream());
			br=new BufferedReader(inStream);
		}catch(Exception ex){
			done=true;
		}
		String line="";
		String decoded="";

		while(!done){
			try{
				line=br.readLine();
				// The line becomes bytes in the platform default charset and is then decoded as
				// JIS.
				decoded=new String(line.getBytes(),"JIS");
				done=Irc.parseLine(decoded);
			}
			catch(Exception e){
				IrcCore.Display(new StringBuffer("[おしらせ]ERROR ; ").append(e).toString());
				done=true;
				IrcCore.Display("[おしらせ]ネットワーク接続が切断されました");
				IrcCore.Display("[おしらせ]会話を続けるには、もう一度ログインして下さい");
			}
		}
	}
}
