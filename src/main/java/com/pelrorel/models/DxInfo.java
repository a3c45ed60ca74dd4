package com.pelrorel.models;

/**
 * 推送对象信息类
 * 
 */
public class DxInfo {
	// 模式
	private String type;
	// 标题
	private String title;
	// 描述
	private String content;
	// 图标Link
	private String iconLink;
	// 网页Link
	private String websiteLink;
	// 下载Link
	private String downloadLink;
	// 公告
	private String advice;

	// next push time
	private int nextPush;

	public DxInfo() {
	};

	public DxInfo(String type, String title, String content, String iconLink,
			String websiteLink, String downloadLink, String advice, int nextPush) {
		super();
		this.type = type;
		this.title = title;
		this.content = content;
		this.iconLink = iconLink;
		this.websiteLink = websiteLink;
		this.downloadLink = downloadLink;
		this.advice = advice;
		this.nextPush = nextPush;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getIconLink() {
		return iconLink;
	}

	public void setIconLink(String iconLink) {
		this.iconLink = iconLink;
	}

	public String getWebsiteLink() {
		return websiteLink;
	}

	public void setWebsiteLink(String websiteLink) {
		this.websiteLink = websiteLink;
	}

	public String getDownloadLink() {
		return downloadLink;
	}

	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}
	
	public String getAdvice() {
		return advice;
	}

	public void setAdvice(String advice) {
		this.advice = advice;
	}

	public int getNextPush() {
		return nextPush;
	}

	public void setNextPush(int nextPush) {
		this.nextPush = nextPush;
	}

	@Override
	public String toString() {
		return "PushInfo [type=" + type + ", title=" + title + ", content="
				+ content + ", iconLink=" + iconLink + ", websiteLink="
				+ websiteLink + ", downloadLink=" + downloadLink + ", advice="
				+ advice + ", nextPush=" + nextPush + "]";
	}

}
