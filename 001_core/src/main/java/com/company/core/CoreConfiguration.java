/*
 * Spring configuration of the core: scans com.company.core (the repository provider that is also
 * the DAOs' data source, the DAOs, the repository entry), loads the core properties, and supplies
 * the conversion service that holds every module's converter beans and the JSON object mapper used
 * for Graph requests and replies.
 */
package com.company.core;

import com.company.core.converter.AbstractConverter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;

@Configuration
@ComponentScan("com.company.core")
@PropertySource("classpath:com/company/core/core.properties")
public class CoreConfiguration {

    @Bean
    public ConversionService conversionService(ObjectProvider<AbstractConverter<?, ?>> converters) {
        DefaultConversionService service = new DefaultConversionService();
        converters.forEach(service::addConverter);
        return service;
    }

    /**
     * Graph replies carry many more fields than the models read, and request bodies leave unset
     * fields out (an address with nothing set is written as "{}").
     */
    @Bean
    public ObjectMapper objectMapper() {
        return new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }
}
