/*
 * Round-trips a two-character Chinese string through each encrypt/decrypt overload pair. It first
 * uses the default password with AES, then an eight-character key with implicit AES, explicit AES
 * and DES.
 */
package com.solrifen.emap.base.util.security;

public class CryptUtilTest {
	private CryptUtilTest() {
		
	}
	
	public static void main(String[] args){
        String msg = "中文";
        String key = "12345678";
        String enmsg, demsg;
        
        enmsg = CryptUtil.encrypt(msg);
        demsg = CryptUtil.decrypt(enmsg);
        
        enmsg = CryptUtil.encrypt(msg,key);
        demsg = CryptUtil.decrypt(enmsg,key);
        
        enmsg = CryptUtil.encrypt(msg,key, "AES");
        demsg = CryptUtil.decrypt(enmsg,key, "AES");
        
        enmsg = CryptUtil.encrypt(msg,key, "DES");
        demsg = CryptUtil.decrypt(enmsg,key, "DES");
        
    }
}
