package jp.brisarex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * JP-Linkの接続ひとつ（相手のプログラムとJPコマンドを一行ずつやりとりする）
 */
public abstract class jpLinkParent implements Runnable{
	protected Socket socConnection;
	protected BufferedReader in;
	protected PrintWriter out;
	/** 接続相手のユニット名 */
	protected String strUnitName;

	protected void setStream(Socket tmpSocket) throws IOException{
		socConnection = tmpSocket;
		in = new BufferedReader(new InputStreamReader(socConnection.getInputStream(),StandardCharsets.UTF_8));
		out = new PrintWriter(new OutputStreamWriter(socConnection.getOutputStream(),StandardCharsets.UTF_8),true);
	}

	/**
	 * 接続相手にコマンドを実行してもらう
	 * @param strCommand JPコマンド
	 */
	public synchronized void JpCommandRunning(String strCommand){
		out.println(strCommand);
	}

	/**
	 * jplinkに登録されるまで待ってから、接続相手のユニット名に付け替える
	 */
	protected void setMoveConn(String strTmpUnitName){
		while(!jplink.getAccess(toString())){
			try{
				Thread.sleep(10);
			}catch(InterruptedException e){
			}
		}
		strUnitName = strTmpUnitName;
		jplink.moveConn(toString(),strUnitName);
	}

	/**
	 * 接続相手からのコマンドを実行する。切断されたら接続を開放する
	 */
	protected void setReceive(){
		try{
			String strLine;
			while((strLine = in.readLine()) != null){
				UnitBaseCtrl.JpCommandRunning(strLine);
			}
		}catch(IOException e){
		}
		jplink.removeConn(strUnitName);
	}

	public void Close(){
		try{
			socConnection.close();
		}catch(IOException e){
		}
	}
}
