/*
 * Spring configuration of the SharePoint service: its settings file.
 */
package com.company.office365.sharepoint;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource("classpath:com/company/office365/sharepoint/sharepoint.properties")
public class SharePointConfiguration {
}
