package com.solrifen.emap.base.util.dic;

import java.io.Serializable;

/**
 * Serializable bean for one dictionary definition. The setters store values as given, with no
 * validation.
 */
public class DictionaryDefinition implements Serializable {

	/**
	 * Fixed at 1L. Changing it breaks deserializing instances serialized earlier.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * wid
	 */
	private String WID;
	/**
	 * 字段代码
	 */
	private String ZDDM;
	/**
	 * 字段名称
	 */
	private String ZDMC;
	/**
	 * 排序
	 */
	private Integer PX;
	/**
	 * 分类
	 */
	private String FL;
	/**
	 * 是否使用
	 */
	private Integer SFSY;
	private String WLMX;
	/**
	 * @return the wID
	 */
	public String getWID() {
		return WID;
	}
	/**
	 * @param wID the wID to set
	 */
	public void setWID(String wID) {
		WID = wID;
	}
	/**
	 * @return the zDDM
	 */
	public String getZDDM() {
		return ZDDM;
	}
	/**
	 * @param zDDM the zDDM to set
	 */
	public void setZDDM(String zDDM) {
		ZDDM = zDDM;
	}
	/**
	 * @return the zDMC
	 */
	public String getZDMC() {
		return ZDMC;
	}
	/**
	 * @param zDMC the zDMC to set
	 */
	public void setZDMC(String zDMC) {
		ZDMC = zDMC;
	}
	/**
	 * @return the pX
	 */
	public Integer getPX() {
		// Returns the boxed value, which stays null until it is set.
		return PX;
	}
	/**
	 * @param pX the pX to set
	 */
	public void setPX(Integer pX) {
		PX = pX;
	}
	/**
	 * @return the fL
	 */
	public String getFL() {
		return FL;
	}
	/**
	 * @param fL the fL to set
	 */
	public void setFL(String fL) {
		FL = fL;
	}
	/**
	 * @return the sFSY
	 */
	public Integer getSFSY() {
		return SFSY;
	}
	/**
	 * @param sFSY the sFSY to set
	 */
	public void setSFSY(Integer sFSY) {
		SFSY = sFSY;
	}
	/**
	 * @return the wLMX
	 */
	public String getWLMX() {
		return WLMX;
	}
	/**
	 * @param wLMX the wLMX to set
	 */
	public void setWLMX(String wLMX) {
		WLMX = wLMX;
	}
	
}
