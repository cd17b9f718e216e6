package com.jaltatia.cas.drs.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * An end point of a PPM contact, kept as JSON with the contact.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EndPointData implements Serializable {

    /**
     * Declares no fields, so every JSON property is ignored on read.
     */
    private static final long serialVersionUID = 1L;
}
