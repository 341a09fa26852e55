/*
 * Shared encoding names and qualifier strings. CRESTRON_ENCODING must equal the name
 * VirdCharsetProvider answers to, and the default qualifier is the Tomcat 7 one.
 */
package ru.cysavio.vird.common.constants;

public interface VirdConstants {
    String DEFAULT_ENCODING = "utf-8";
    String CRESTRON_ENCODING = "X-CRESTRON";

    String TOMCAT7_REVERSE_AJAX_QUALIFIER = "Tomcat7CometReserveAjaxService";
    String SERVLET30_REVERSE_AJAX_QUALIFIER = "Servlet30ReserveAjaxService";
    
    String DEFAULT_REVERSE_AJAX_QUALIFIER = TOMCAT7_REVERSE_AJAX_QUALIFIER;

}
