/*
 * Serializable account record whose field names match the JSON keys. Apart from getters and
 * setters it offers three derived checks. isUserInfoCompleted tests the required profile fields,
 * and hasImage and isAllImageNotVerified read the review status of the account images. The forum
 * portrait is a separate CommonImage with no review status.
 */
package com.solrirel.xqb.bean;

import com.solrirel.xqb.common.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An account as the server sends it (JSON keys = field names).
 */
public class User implements Serializable {

    /**
     * Boxed types let missing values stay null, which isUserInfoCompleted relies on for birthYear
     * and tall.
     */
    private Integer id;
    private String nick;
    private String forumNick;
    private String sex;
    /**
     * Has a getter but no setter, so profile edits change birthYear rather than age.
     */
    private Integer age;
    private Integer birthYear;
    private Integer tall;
    private String degree;
    private String profession;
    private String school;
    private String address;
    private String introduce;
    private String qq;
    private String wechat;
    private String livingProvince;
    private String livingCity;
    private String homeProvince;
    private String homeCity;
    /**
     * Humanised last-login time, as the server formats it.
     */
    private String humanTime;
    private Image portrait;
    /**
     * Starts as an empty list, so hasImage can iterate when the JSON omits images.
     */
    private List<Image> images = new ArrayList<Image>();
    /**
     * AppContext.getLoginUser reads this object's path to build the legacy portrait file name.
     */
    private CommonImage forumPortrait;

    /**
     * The profile fields UserMyInfoActivity asks for (school and wechat are optional there).
     */
    public boolean isUserInfoCompleted() {
        // A null or zero-length value fails the check; a string of spaces passes because
        // StringUtils.isEmpty tests length only.
        for (String field : new String[]{nick, sex, livingProvince, livingCity, homeProvince, homeCity,
                address, degree, profession, qq, introduce}) {
            if (StringUtils.isEmpty(field)) {
                return false;
            }
        }
        // The numeric fields are checked only for null, so a value of 0 passes.
        return birthYear != null && tall != null;
    }

    /**
     * At least one image passed review.
     */
    public boolean hasImage() {
        for (Image image : getImages()) {
            // The constant's name is the receiver, so a null status simply fails to match; case is
            // ignored, so "valid" also counts.
            if (AccountImageStatus.VALID.name().equalsIgnoreCase(image.getStatus())) {
                return true;
            }
        }
        return false;
    }

    /**
     * No image passed review yet (all just uploaded, or none at all).
     */
    public boolean isAllImageNotVerified() {
        // Plain negation, so an account with no images at all also returns true.
        return !hasImage();
    }

    public Integer getId() {
        return id;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getForumNick() {
        return forumNick;
    }

    public void setForumNick(String forumNick) {
        this.forumNick = forumNick;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public Integer getAge() {
        return age;
    }

    public Integer getBirthYear() {
        return birthYear;
    }

    public void setBirthYear(Integer birthYear) {
        this.birthYear = birthYear;
    }

    public Integer getTall() {
        return tall;
    }

    public void setTall(Integer tall) {
        this.tall = tall;
    }

    public String getDegree() {
        return degree;
    }

    public void setDegree(String degree) {
        this.degree = degree;
    }

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getWechat() {
        return wechat;
    }

    public void setWechat(String wechat) {
        this.wechat = wechat;
    }

    public String getLivingProvince() {
        return livingProvince;
    }

    public void setLivingProvince(String livingProvince) {
        this.livingProvince = livingProvince;
    }

    public String getLivingCity() {
        return livingCity;
    }

    public void setLivingCity(String livingCity) {
        this.livingCity = livingCity;
    }

    public String getHomeProvince() {
        return homeProvince;
    }

    public void setHomeProvince(String homeProvince) {
        this.homeProvince = homeProvince;
    }

    public String getHomeCity() {
        return homeCity;
    }

    public void setHomeCity(String homeCity) {
        this.homeCity = homeCity;
    }

    public String getHumanTime() {
        return humanTime;
    }

    public Image getPortrait() {
        return portrait;
    }

    public void setPortrait(Image portrait) {
        this.portrait = portrait;
    }

    public List<Image> getImages() {
        return images;
    }

    /**
     * The getter and setter names differ from each other and from the field; JSON mapping by field
     * name uses forumPortrait.
     */
    public CommonImage getForumPortraitInfo() {
        return forumPortrait;
    }

    public void setForumPortrait(CommonImage forumPortrait) {
        this.forumPortrait = forumPortrait;
    }

    /**
     * Review state of an account image. Declaration order = the server's numbering.
     */
    public enum AccountImageStatus {
        /**
         * Appending keeps the existing numbers; inserting or reordering constants would shift
         * them.
         */
        NOT_VERIFIED, VALID
    }

    /**
     * An account image; status holds an AccountImageStatus name.
     */
    public static class Image implements Serializable {

        private Integer id;
        private String path;
        /**
         * hasImage compares this text with AccountImageStatus names, e.g. "VALID".
         */
        private String status;
        /**
         * Boxed, so a missing flag stays null; the class has a setter for it but no getter.
         */
        private Boolean portrait;

        public Integer getId() {
            return id;
        }

        /**
         * Takes a primitive int, which is boxed into the Integer field.
         */
        public void setId(int id) {
            this.id = id;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setPortrait(Boolean portrait) {
            this.portrait = portrait;
        }
    }

    /**
     * An image without review state (the forum portrait).
     */
    public static class CommonImage implements Serializable {

        private Integer id;
        private String path;

        public void setId(int id) {
            this.id = id;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }
}
