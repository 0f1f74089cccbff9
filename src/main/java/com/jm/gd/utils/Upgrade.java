/*
 * Holds five package-private string fields: package address, version, class id and name, and
 * feature text.
 */
package com.jm.gd.utils;

public class Upgrade {
    String apkUrl;
    String apkVersion;
    String classId;
    String className;
    String feature;

}
