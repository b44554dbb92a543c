package jp.brisarex;

import java.util.HashMap;
import java.util.HashSet;

/**
 * ユニット詳細情報（ユニットのキーと値）
 */
public class UnitDetailBean {
	/** 値マップ */
	private HashMap<String,String> hashValue = new HashMap<String,String>();
	/** インタフェースを受けるキー */
	private HashSet<String> setListener = new HashSet<String>();
	/** getStringの返信先マップ（キー → ユニットパス,返信先キー） */
	private HashMap<String,String[]> hashReply = new HashMap<String,String[]>();
	/** 常駐フラグ */
	private boolean blnDaemon = false;

	public synchronized void setString(String strKey,String strValue){
		hashValue.put(strKey,strValue);
	}

	public synchronized String getString(String strKey){
		return hashValue.get(strKey);
	}

	public synchronized void addUnitListener(String strKey){
		setListener.add(strKey);
	}

	public synchronized boolean isUnitListener(String strKey){
		return setListener.contains(strKey);
	}

	public synchronized void setReply(String strKey,String strUnitPath,String strTargetKey){
		hashReply.put(strKey,new String[]{strUnitPath,strTargetKey});
	}

	public synchronized String[] getReply(String strKey){
		return hashReply.get(strKey);
	}

	public void setDaemon(boolean blnTmpDaemon){
		blnDaemon = blnTmpDaemon;
	}
}
