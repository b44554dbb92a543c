package jp.brisarex.socket;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * JP-Linkの待ち受けソケット
 */
public class JpServerSocket extends ServerSocket{
	public JpServerSocket(int intPort) throws IOException{
		super(intPort);
	}
}
