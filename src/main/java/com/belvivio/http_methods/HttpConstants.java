/*
 * Holds the server domains, the base addresses built from them and the header names used for file
 * transfers, all as compile-time string constants.
 */
package com.belvivio.http_methods;

public class HttpConstants {

    //CONSTANTS
    public static final String serverDomainDev = "dev-server.example",
            serverDomainLocal = "192.168.1.191",
            serverDomain = "app-server.example";

    public static final String fullServerAddressDev = "https://" + serverDomainDev,
            fullServerAddressLocal = serverDomainLocal + ":5000",
            fullServerAddress = "https://" + serverDomain;


    //FILE HEADERS
    public static final String forgeContentHeader = "X-File-Content-Type",
            blobVersionHeaderPost = "If-Match",
            blobVersionHeader = "ETag",
            keyHeader = "X-Forge-Key",
            filenameHeader = "X-File-Name",
            filesizeHeader = "X-File-Size",
            baseContentTypeHeader = "Content-Type";


}
