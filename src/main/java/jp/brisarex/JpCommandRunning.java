package jp.brisarex;

import java.util.HashMap;

/**
 * JPコマンド実行環境の設定（localunitなど）
 */
public class JpCommandRunning {
	private static HashMap<String,String> hashLocal = new HashMap<String,String>();

	public static synchronized void setLocalUnitNM(String strKey,String strValue){
		hashLocal.put(strKey,strValue);
	}

	public static synchronized String getLocalUnitNM(String strKey){
		return hashLocal.get(strKey);
	}
}
