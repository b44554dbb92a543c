package jp.brisarex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** jplink as the program starts it (the first copy: the JP server on 10412); the tests play the other programs. */
public class JplinkTest {

	@BeforeAll
	static void start(){
		JpCommandRunning.setLocalUnitNM("localunit","hostA");
		UnitBaseCtrl.setUnitStart("jp.brisarex.jplink",new jplink());
		waitFor(() -> {
			try(Socket s = new Socket("localhost",10412)){
				return true;
			}catch(Exception e){
				return false;
			}
		});
	}

	static void waitFor(BooleanSupplier cond){
		long lngEnd = System.currentTimeMillis() + 10000;
		while(!cond.getAsBoolean()){
			assertTrue(System.currentTimeMillis() < lngEnd,"timed out");
			try{ Thread.sleep(20); }catch(InterruptedException e){}
		}
	}

	static String get(String strKey){
		return UnitBaseCtrl.JpCommandRunning("jp.brisarex.jplink.getString('" + strKey + "');");
	}

	/** another program linking to this one */
	static class Peer{
		Socket socket;
		BufferedReader in;
		PrintWriter out;
		String strAnswer;
		Peer(String strUser,String strPass) throws Exception{
			socket = new Socket("localhost",10412);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(),StandardCharsets.UTF_8));
			out = new PrintWriter(socket.getOutputStream(),true,StandardCharsets.UTF_8);
			out.println(strUser);
			out.println(strPass);
			strAnswer = in.readLine();
		}
	}

	static boolean linked(String strUnit){
		String strList = get("ConnList");
		return strList != null && (","+strList+",").contains(","+strUnit+",");
	}

	@Test
	void linkSendUnitAndRemove() throws Exception{
		Peer hostB = new Peer("hostB","anonymous");
		assertEquals("hostA",hostB.strAnswer);
		waitFor(() -> linked("hostB"));
		assertEquals("hostB:true",get("JpLinkResult"));

		//the other program runs a command here
		hostB.out.println("jp.common.jplink.setString('fromB','日本語');");
		waitFor(() -> "日本語".equals(get("fromB")));

		//sendUnit runs a command on the other program
		UnitBaseCtrl.JpCommandRunning("jp.brisarex.jplink.sendUnit.hostB.common.jplink.setString('x','y');");
		assertEquals("jp.common.jplink.setString('x','y');",hostB.in.readLine());
		assertEquals("true",get("sendUnit.SendResult"));
		UnitBaseCtrl.JpCommandRunning("jp.brisarex.jplink.sendUnit.nobody.common.jplink.setString('x','y');");
		assertEquals("false",get("sendUnit.SendResult"));

		//reflect: the results and commands go to the reflect targets too
		UnitBaseCtrl.JpCommandRunning("jp.common.jplink.setReflect('hostB');");
		assertTrue(jplink.JpCommandReflectRunning("jp.common.jplink.setString('r','1');"));
		assertEquals("jp.common.jplink.setString('r','1');",hostB.in.readLine());
		Peer hostC = new Peer("hostC","anonymous");
		assertEquals("hostA",hostC.strAnswer);
		assertEquals("jp.common.jplink.setString('JpLinkResult','hostC:true');",hostB.in.readLine());

		//removeConn when the other program ends
		hostB.socket.close();
		waitFor(() -> !linked("hostB"));
		assertTrue(linked("hostC"));
		hostC.socket.close();
	}

	@Test
	void accessWithPasswordOnlyOnce() throws Exception{
		UnitBaseCtrl.JpCommandRunning("jp.brisarex.jplink.setAnonymous(false);");
		try{
			assertEquals("",new Peer("hostD","anonymous").strAnswer);
			UnitBaseCtrl.JpCommandRunning("jp.brisarex.jplink.setNewAccessUnit('hostD','pw');");
			assertEquals("",new Peer("hostD","wrong").strAnswer);
			assertEquals("hostD:false",get("JpLinkResult"));
			Peer hostD = new Peer("hostD","pw");
			assertEquals("hostA",hostD.strAnswer);
			assertEquals("",new Peer("hostD","pw").strAnswer);
			hostD.socket.close();

			UnitBaseCtrl.JpCommandRunning("jp.brisarex.jplink.setNewAccessUnit('hostE','pw');");
			UnitBaseCtrl.JpCommandRunning("jp.brisarex.jplink.removeNewAccessUnit('hostE');");
			assertEquals("",new Peer("hostE","pw").strAnswer);
		}finally{
			jplink.setAnonymous(true);
		}
	}

	@Test
	void clientLinkToAServer() throws Exception{
		try(ServerSocket server = new ServerSocket(0)){
			CompletableFuture<Boolean> open = CompletableFuture.supplyAsync(() -> jplink.setGateOpen("localhost",server.getLocalPort(),"hostA","anonymous"));
			Socket s = server.accept();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(),StandardCharsets.UTF_8));
			PrintWriter out = new PrintWriter(s.getOutputStream(),true,StandardCharsets.UTF_8);
			assertEquals("hostA",in.readLine());
			assertEquals("anonymous",in.readLine());
			out.println("hostS");
			assertTrue(open.get());
			waitFor(() -> linked("hostS"));
			out.println("jp.common.jplink.setString('fromS','1');");
			waitFor(() -> "1".equals(get("fromS")));
			s.close();
			waitFor(() -> !linked("hostS"));
		}
		try(ServerSocket server = new ServerSocket(0)){
			CompletableFuture<Boolean> open = CompletableFuture.supplyAsync(() -> jplink.setGateOpen("localhost",server.getLocalPort(),"hostA","bad"));
			Socket s = server.accept();
			new PrintWriter(s.getOutputStream(),true).println("");
			assertFalse(open.get());
			s.close();
		}
	}
}
