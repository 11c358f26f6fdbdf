/*
 * Names the entry types an AbstractEntry subclass serves. Inherited, so a proxied subclass of
 * the entry still carries it.
 */
package com.company.core.entry;

import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface EntryService {
    EntryType[] value();
}
