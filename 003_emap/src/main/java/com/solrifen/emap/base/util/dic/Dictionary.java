/*
 * Serializable bean for one data-dictionary entry: a set of String fields plus three Integer
 * fields, each reached through a plain getter and setter with no validation, defaults or copying.
 * Every field starts as null until set.
 */
package com.solrifen.emap.base.util.dic;

import java.io.Serializable;

/**
 * 数据字典实体
 */
public class Dictionary implements Serializable {

    /**
     * Fixed version stamp for Java serialization; changing it makes copies serialized under the
     * old value fail to deserialize.
     */
    private static final long serialVersionUID = -791097375405824201L;

    /** 记录ID */
    private String WID;
    /** 代码 */
    private String DM;
    /** 名称 */
    private String MC;
    private String WZMC;
    /** 英文名称 */
    private String YWMC;
    private String WZYWMC;
    private String CC;
    private String LS;
    /**
     * Boxed Integer, so an unset value stays null rather than 0, and callers that unbox it must
     * check for null first.
     */
    private Integer PX;
    private Integer SFSY;

    public String getWID() {
        return WID;
    }

    public void setWID(String WID) {
        this.WID = WID;
    }

    public String getDM() {
        return DM;
    }

    public void setDM(String DM) {
        this.DM = DM;
    }

    public String getMC() {
        return MC;
    }

    public void setMC(String MC) {
        this.MC = MC;
    }

    public String getWZMC() {
        return WZMC;
    }

    public void setWZMC(String WZMC) {
        this.WZMC = WZMC;
    }

    public String getYWMC() {
        return YWMC;
    }

    public void setYWMC(String YWMC) {
        this.YWMC = YWMC;
    }

    public String getWZYWMC() {
        return WZYWMC;
    }

    public void setWZYWMC(String WZYWMC) {
        this.WZYWMC = WZYWMC;
    }

    public String getCC() {
        return CC;
    }

    public void setCC(String CC) {
        this.CC = CC;
    }

    public String getLS() {
        return LS;
    }

    public void setLS(String LS) {
        this.LS = LS;
    }

    public Integer getPX() {
        return PX;
    }

    public void setPX(Integer PX) {
        this.PX = PX;
    }

    public Integer getSFSY() {
        return SFSY;
    }

    public void setSFSY(Integer SFSY) {
        this.SFSY = SFSY;
    }

    /**
     * Static, so it reports the class-wide serialization version rather than anything held by an
     * instance.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }
}
