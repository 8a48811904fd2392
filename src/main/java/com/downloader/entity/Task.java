package com.downloader.entity;

import android.text.TextUtils;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Transient;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.greendao.annotation.Generated;

/**
 * One download. The segment URLs of an m3u8 task live in items, which is not a column: saveItems()
 * writes them into itemsData (one URL a line) and initItems() reads them back.
 */
@Entity
public class Task {
    @Id
    private Long id;
    private String url;
    private String identification;
    private String type;
    private String temp;
    private String title;
    private int state;
    private Integer totalSize = 0;
    private int progressSize;
    private int playProgress;
    private String itemsData;

    @Transient
    private ArrayList<String> items;

    @Generated(hash = 1451474358)
    public Task(Long id, String url, String identification, String type, String temp,
            String title, int state, Integer totalSize, int progressSize, int playProgress,
            String itemsData) {
        this.id = id;
        this.url = url;
        this.identification = identification;
        this.type = type;
        this.temp = temp;
        this.title = title;
        this.state = state;
        this.totalSize = totalSize;
        this.progressSize = progressSize;
        this.playProgress = playProgress;
        this.itemsData = itemsData;
    }

    @Generated(hash = 733837707)
    public Task() {
    }

    public void initItems() {
        if (itemsData != null && itemsData.length() > 0) {
            items = new ArrayList<>(Arrays.asList(itemsData.split("\n")));
        }
    }

    public void saveItems() {
        itemsData = items == null ? null : TextUtils.join("\n", items);
    }

    public ArrayList<String> getItems() {
        return items;
    }

    public void setItems(ArrayList<String> items) {
        this.items = items;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIdentification() {
        return this.identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTemp() {
        return this.temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Integer getTotalSize() {
        return this.totalSize;
    }

    public void setTotalSize(Integer totalSize) {
        this.totalSize = totalSize;
    }

    public int getProgressSize() {
        return this.progressSize;
    }

    public void setProgressSize(int progressSize) {
        this.progressSize = progressSize;
    }

    public int getPlayProgress() {
        return this.playProgress;
    }

    public void setPlayProgress(int playProgress) {
        this.playProgress = playProgress;
    }

    public String getItemsData() {
        return this.itemsData;
    }

    public void setItemsData(String itemsData) {
        this.itemsData = itemsData;
    }
}
