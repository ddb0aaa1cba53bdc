/*
 * Shared constants: a link character, a default buffer size of 1024*10 = 10240, a table code, and
 * upload settings grouped in the nested Upload class.
 */
package com.solrifen.emap.base.common;

import java.io.File;

public class Const {

	static public final String LINKCHAR = ".";
	
	public static final int DEFAULT_BUFFER_SIZE = 1024*10;
	
	public static final String SYS_DIC_TABLE_CODE = "a7456c21-862c-453a-b56d-f7c67c7a1848";
	
	private Const(){
		
	}
	
	/**
	 * Both time constants are in seconds: 5*60 gives a 300 second clean interval and 10*60 a 600
	 * second expiry.
	 */
	public static class Upload {
		/**
		 * With "/" as the separator this is "/Upload", so TEMP_RELATIVE_PATH is "/Upload/Temp" and
		 * TEMP_COM_RELATIVE_PATH is "/Upload/Temp/component".
		 */
		private static final String BASE_PATH = File.separator + "Upload";
		public static final int DOWNLOAD_BUFFER_SIZE = 1024*10;
		/**
		 * 默认清理线程启动的间隔(单位:秒)
		 */
		public static final long DEFAULT_CLEAN_INTERVAL = 5*60L;
		/**
		 * 默认过期时间(单位:秒)<p>
		 * 超过该过期时间后文件将被删除
		 */
		public static final long DEFAULT_OVERDUE_TIME = 10*60L;
		/**
		 * 临时文件路径(相对于基本路径(自拟))
		 */
		public static final String TEMP_RELATIVE_PATH = BASE_PATH + File.separator + "Temp";
		/**
		 * 组件中临时文件路径(相对于基本路径(自拟))
		 */
		public static final String TEMP_COM_RELATIVE_PATH = BASE_PATH + File.separator + "Temp" + File.separator + "component";
		/**
		 * 存储文件路径(相对于基本路径(自拟))
		 */
		public static final String STORE_RELATIVE_PATH = BASE_PATH + File.separator + "Store";
		/**
		 * 参数的key
		 */
		public static final String UPLOADER_PARAM_KEY = "page_upload__params";
		
		private Upload() {
			//empty
		}
		
	}
	
	
}
