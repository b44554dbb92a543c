package jp.brisarex;

import java.io.File;

public class Util {
	/**
	 * フォルダがなければ作る
	 * @param strPath フォルダ
	 */
	public static void mkdir(String strPath){
		File dir = new File(strPath);
		if(!dir.exists()){
			dir.mkdirs();
		}
	}
}
