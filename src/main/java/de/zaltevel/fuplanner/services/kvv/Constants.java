/*
 * Holds the base server address of the KVV web service.
 */
package de.zaltevel.fuplanner.services.kvv;

public class Constants {
    public static final String KVV_SERVER_URL = "https://mycampus.imp.fu-berlin.de/";
}
