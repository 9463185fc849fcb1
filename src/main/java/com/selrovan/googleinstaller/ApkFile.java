/*
 * Holds one APK's identity (package name, file name, MD5 string and byte length) together with
 * mutable flags for save path, needing a copy, being installed and overriding on install. The
 * identity values are set only through the constructors and are rejected when blank. The flags
 * start false and the path null until callers set them. The same instances are passed through the
 * installed-package scan and the install tasks, so flags set by one step are seen by the next.
 */
package com.selrovan.googleinstaller;

/**
 * apk文件描述类，保存apk的相关属性及状态
 * 
 */
public class ApkFile {

	/** apk包名称 */
	private String packageName;

	/** apk文件名称 */
	private String fileName;

	/** apk文件存储路径 */
	private String savePath;

	/** apk文件的md5校验值 */
	private String md5Value;

	/** apk文件大小 */
	private long length;

	/** apk文件是否需要拷贝 */
	private boolean needCopy;

	/** apk是否已安装到手机 */
	private boolean installed;

	/** 安装时是否覆盖 */
	private boolean override;

	/**
	 * Validation runs after the fields are assigned: a null or whitespace-only string, or a length
	 * below 1 (for example 0), throws NullPointerException, so the caller never receives such an
	 * instance.
	 */
	public ApkFile(String packageName, String fileName, String md5Value,
			long length) {
		this.packageName = packageName;
		this.fileName = fileName;
		this.md5Value = md5Value;
		this.length = length;

		// 判断录入参数是否合法
		if (packageName == null || "".equals(packageName.trim())
				|| fileName == null || "".equals(fileName.trim())
				|| md5Value == null || "".equals(md5Value.trim())
				|| length < 1)
			throw new NullPointerException("packageName、fileName、md5Value、length均不能为空");

	}

	/**
	 * Delegates first so the same validation applies, then sets override; the four-argument form
	 * leaves override false.
	 */
	public ApkFile(String packageName, String fileName, String md5Value,
			long length, boolean override) {
		this(packageName, fileName, md5Value, length);
		this.override = override;
	}

	/**
	 * 获取apk包名称
	 * 
	 * @return
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * 获取apk文件md5校验值
	 * 
	 * @return
	 */
	public String getMd5Value() {
		return md5Value;
	}

	/**
	 * 获取apk文件是否已经安装
	 * 
	 * @return
	 */
	public boolean isInstalled() {
		return installed;
	}

	/**
	 * 设置apk文件是否已经安装
	 * 
	 * @param installed
	 */
	public void setInstalled(boolean installed) {
		// Set by the installed-package scan, which then skips this entry for every later package
		// it checks.
		this.installed = installed;
	}

	/**
	 * 获取安装时是否覆盖
	 * 
	 * @return
	 */
	public boolean isOverride() {
		return override;
	}

	/**
	 * 设置安装时是否覆盖
	 * 
	 * @param override
	 */
	public void setOverride(boolean override) {
		this.override = override;
	}

	/**
	 * 获取apk文件名称
	 * 
	 * @return
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * 获取apk文件大小
	 * 
	 * @return
	 */
	public long getLength() {
		return length;
	}

	/**
	 * 获取apk文件存储路径
	 * 
	 * @return
	 */
	public String getSavePath() {
		return savePath;
	}

	/**
	 * 设置apk文件存储路径
	 * 
	 * @param savePath
	 */
	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	/**
	 * 获取apk文件是否需要拷贝
	 * 
	 * @return
	 */
	public boolean isNeedCopy() {
		return needCopy;
	}

	/**
	 * 设置apk文件是否需要拷贝
	 * 
	 * @param needCopy
	 */
	public void setNeedCopy(boolean needCopy) {
		this.needCopy = needCopy;
	}

}
