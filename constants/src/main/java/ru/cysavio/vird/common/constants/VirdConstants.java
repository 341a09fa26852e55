/*
 * Shared constants for text encodings, metadata collection scheduling and thread counts, icon,
 * preview and PDF rendering sizes and quality, service qualifier names, timeouts and parameter
 * keys. Interface fields are implicitly public, static and final, and those set from literals are
 * compile-time constants copied into each class that reads them, so changing a value needs
 * dependent modules recompiled too.
 */
package ru.cysavio.vird.common.constants;

public interface VirdConstants {
    public static final String DEFAULT_ENCODING = "utf-8";
    public static final String CRESTRON_ENCODING = "X-CRESTRON";

    public static final int META_INFO_COLLECTOR_PERIOD = 10000;
    public static final int META_INFO_COLLECTOR_THREADS = 3;
    public static final int DIR_META_INFO_COLLECTOR_THREADS = 2;
    public static final int LOCAL_REPO_META_INFO_COLLECTOR_THREADS = 3;

    public static final int TEMP_FILE_LENGTH = 32;
    public static final String METADATA_INDEX_FILE = "index.vmf";
    public static final int ICON_WIDTH = 60;
    public static final int ICON_HEIGHT = 45;
    public static final int PREVIEW_MAX_WIDTH = 512;
    public static final int PREVIEW_MAX_HEIGHT = 382;
    public static final int ICON_QUALITY = 100;
    public static final int PREVIEW_QUALITY = 80;
    public static final int PDF_RESOLUTION = 200;

    // Reverse ajax services
    public static final String TOMCAT7_REVERSE_AJAX_QUALIFIER = "Tomcat7CometReserveAjaxService";
    /**
     * The default reverse ajax qualifier further down refers to the Tomcat 7 name above, not to
     * this one.
     */
    public static final String SERVLET30_REVERSE_AJAX_QUALIFIER = "Servlet30ReserveAjaxService";

    //ActionScript wrappers
    public static final String FAKE_SCRIPT_WRAPPER = "FakeScriptWrapper";
    public static final String ACTION_SCRIPT_WRAPPER = "ActionScriptWrapper";

    // File processing services
    public static final String PDFBOX_SERVICE_QUALIFIER = "PdfBox";
    public static final String ADOBE_SERVICE_QUALIFIER = "Adobe";

    // Configuration properties
    public static final String DEFAULT_REVERSE_AJAX_QUALIFIER = TOMCAT7_REVERSE_AJAX_QUALIFIER;

    // Default timeouts
    public static final int GET_META_DATA_TIMEOUT = 180000;
    /**
     * Opening a document gets the same limit as fetching metadata, while closing and changing a
     * document share a shorter one.
     */
    public static final int OPEN_DOC_TIMEOUT = 180000;
    public static final int CLOSE_DOC_TIMEOUT = 15000;
    public static final int CHANGE_DOC_TIMEOUT = 15000;

    //Properties
    public static final String WAFFLE_PARAMETER = "waffle";
    public static final String DISABLE_FLOPPY_PARAMETER = "no-floppy";
    public static final String WEBDAV_CONFIG_PARAMETER = "config";
    public static final String USERNAME_PARAMETER = "username";
    public static final String PASSWORD_PARAMETER = "password";
    public static final String JNLP_PARAMETER = "jnlp";
    /**
     * Holds the same key as WEBDAV_CONFIG_PARAMETER, so a lookup through either constant reads the
     * same parameter.
     */
    public static final String STARTUP_CONFIG_PARAMETER = "config";
    public static final String STARTUP_CONFIG_DEFAULT = "startup.properties";

}
