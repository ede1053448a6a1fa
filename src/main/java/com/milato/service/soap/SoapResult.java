package com.milato.service.soap;

/**
 * The type that the SOAP login maps the service's "Category" elements to; the login reads the
 * result as text, so it carries no fields.
 */
public class SoapResult {
}
