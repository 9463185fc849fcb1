/*
 * Gson model of the app list response: a result code plus a data object that holds the list of app
 * entries. Each entry is also a mutable status record that the task classes fill in, for example
 * installed and packagePath, and reset clears it between checks.
 */
package com.selrovan.googleinstaller.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ApkGson {

    private DatasBean datas;
    private int resultCode;

    public DatasBean getDatas() {
        return datas;
    }

    public void setDatas(DatasBean datas) {
        this.datas = datas;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public static class DatasBean {

        @Expose
        private List<AppInfoBean> appInfo;

        public List<AppInfoBean> getAppInfo() {
            return appInfo;
        }

        public void setAppInfo(List<AppInfoBean> appInfo) {
            this.appInfo = appInfo;
        }

        public static class AppInfoBean {

            public boolean installed;
            public String packagePath;
            public String packageName;
            public String appName;
            public String versionName;
            public String apkUrl;
            public String md5;
            public long size;
            public int versionCode;
            public boolean systemApp;
            public boolean override;
            public String savePath;

            /**
             * Copies only the package name, app name, size and system flag from the builder; every
             * other field keeps its default until it is set directly.
             */
            public AppInfoBean(Builder builder) {
                this.packageName = builder.packageName;
                this.appName = builder.appName;
                this.size = builder.size;
                this.systemApp = builder.systemApp;
            }
            /**
             * Clears only the status fields that the checks set, and keeps identity, size and
             * download data.
             */
            public void reset() {
                installed = false;
                packagePath = null;
                savePath = null;
            }
            public static class Builder {
                private String packageName;
                private String appName;
                private long size;
                /**
                 * Defaults to true, so built entries are system apps even without a call to
                 * systemApp().
                 */
                private boolean systemApp = true;
                private String md5Value;
                private boolean override;

                public Builder(String packageName) {
                    this.packageName = packageName;
                }

                public Builder fileName(String appName) {
                    this.appName = appName;
                    return this;
                }

                public Builder length(long size) {
                    this.size = size;
                    return this;
                }

                public Builder systemApp() {
                    systemApp = true;
                    return this;
                }

                /**
                 * For example, new Builder("pkg").fileName("X").length(1024).build() yields
                 * appName X, size 1024, systemApp true and installed false.
                 */
                public AppInfoBean build() {
                    return new AppInfoBean(this);
                }
            }
        }
    }
}
