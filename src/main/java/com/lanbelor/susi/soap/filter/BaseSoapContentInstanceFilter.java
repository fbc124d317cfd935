package com.lanbelor.susi.soap.filter;

import com.lanbelor.susi.core.filter.SusiBaseInstanceFilter;

/**
 * Base class for all filters that are intended to be applied on the soap content.
 * Adds no behaviour; subclasses supply initialization and filtering.
 */
public abstract class BaseSoapContentInstanceFilter extends SusiBaseInstanceFilter
{
    private static final long serialVersionUID = 1L;
    
}
