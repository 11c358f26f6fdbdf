/*
 * Converts an EWS contact into the Graph contact model stored for it, and only in that direction;
 * the reverse conversion always throws. Phones get the Graph phone types the contact recovery
 * maps back to EWS keys; the notes become the personal notes.
 */
package com.company.office365.outlook.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.gate.model.item.Address;
import com.company.office365.outlook.gate.model.item.Contact;
import com.company.office365.outlook.gate.model.item.EmailAddress;
import com.company.office365.outlook.gate.model.item.Phone;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import microsoft.exchange.webservices.data.core.enumeration.property.EmailAddressKey;
import microsoft.exchange.webservices.data.core.enumeration.property.ImAddressKey;
import microsoft.exchange.webservices.data.core.enumeration.property.PhoneNumberKey;
import microsoft.exchange.webservices.data.core.enumeration.property.PhysicalAddressKey;
import microsoft.exchange.webservices.data.property.complex.PhysicalAddressEntry;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class EwsContactConverter extends AbstractConverter<microsoft.exchange.webservices.data.core.service.item.Contact, Contact> {

    /**
     * Map.ofEntries gives no fixed iteration order, so the phones list order can vary between
     * runs; numbers under keys absent from this map are not copied into phones.
     */
    private static final Map<PhoneNumberKey, String> PHONE_TYPES = Map.ofEntries(
            Map.entry(PhoneNumberKey.Telex, "telex"),
            Map.entry(PhoneNumberKey.Callback, "callback"),
            Map.entry(PhoneNumberKey.MobilePhone, "mobile"),
            Map.entry(PhoneNumberKey.TtyTddPhone, "tty"),
            Map.entry(PhoneNumberKey.BusinessPhone, "business"),
            Map.entry(PhoneNumberKey.BusinessPhone2, "business2"),
            Map.entry(PhoneNumberKey.CompanyMainPhone, "organizationMain"),
            Map.entry(PhoneNumberKey.OtherFax, "otherFax"),
            Map.entry(PhoneNumberKey.HomePhone, "home"),
            Map.entry(PhoneNumberKey.HomePhone2, "home2"),
            Map.entry(PhoneNumberKey.AssistantPhone, "assistant"),
            Map.entry(PhoneNumberKey.HomeFax, "homeFax"),
            Map.entry(PhoneNumberKey.BusinessFax, "businessFax"),
            Map.entry(PhoneNumberKey.Pager, "pager"),
            Map.entry(PhoneNumberKey.RadioPhone, "radio"),
            Map.entry(PhoneNumberKey.CarPhone, "car"),
            Map.entry(PhoneNumberKey.OtherTelephone, "other"));

    @Override
    protected Converter<Contact, microsoft.exchange.webservices.data.core.service.item.Contact> row2dto() {
        return source -> {
            throw CommonException.unsupported();
        };
    }

    @Override
    protected Converter<microsoft.exchange.webservices.data.core.service.item.Contact, Contact> dto2row() {
        return item -> {
            Contact contact = new Contact();
            // Id, change key, timestamps, categories and the size property come from the same
            // shared helpers the appointment converter uses, so both item kinds store them in one
            // form.
            contact.setId(EwsItemConverters.id(item));
            contact.setChangeKey(CommonUtils.readValue(() -> item.getId().getChangeKey(), null));
            contact.setCreatedDateTime(EwsItemConverters.timestamp(CommonUtils.readValue(item::getDateTimeCreated, null)));
            contact.setLastModifiedDateTime(EwsItemConverters.timestamp(CommonUtils.readValue(item::getLastModifiedTime, null)));
            contact.setDisplayName(CommonUtils.readValue(item::getDisplayName, null));
            contact.setFileAs(CommonUtils.readValue(item::getFileAs, null));
            contact.setGivenName(CommonUtils.readValue(item::getGivenName, null));
            contact.setMiddleName(CommonUtils.readValue(item::getMiddleName, null));
            contact.setSurname(CommonUtils.readValue(item::getSurname, null));
            contact.setNickName(CommonUtils.readValue(item::getNickName, null));
            contact.setGeneration(CommonUtils.readValue(item::getGeneration, null));
            contact.setJobTitle(CommonUtils.readValue(item::getJobTitle, null));
            contact.setCompanyName(CommonUtils.readValue(item::getCompanyName, null));
            contact.setDepartment(CommonUtils.readValue(item::getDepartment, null));
            contact.setOfficeLocation(CommonUtils.readValue(item::getOfficeLocation, null));
            contact.setProfession(CommonUtils.readValue(item::getProfession, null));
            contact.setManager(CommonUtils.readValue(item::getManager, null));
            contact.setAssistantName(CommonUtils.readValue(item::getAssistantName, null));
            contact.setSpouseName(CommonUtils.readValue(item::getSpouseName, null));
            contact.setBusinessHomePage(CommonUtils.readValue(item::getBusinessHomePage, null));
            // The body conversion runs inside the supplier, so the notes are read through
            // readValue with null as the fallback, like the other properties.
            contact.setPersonalNotes(CommonUtils.readValue(() -> EwsItemConverters.body(item).getContent(), null));
            contact.setBirthday(EwsItemConverters.timestamp(CommonUtils.readValue(item::getBirthday, null)));
            contact.setWeddingAnniversary(EwsItemConverters.timestamp(CommonUtils.readValue(item::getWeddingAnniversary, null)));
            contact.setCategories(EwsItemConverters.categories(item));

            List<EmailAddress> emailAddresses = new ArrayList<>();
            // Walks every EmailAddressKey; an entry is kept only when both the entry and its
            // address are present, so an entry holding a name but no address is dropped.
            for (EmailAddressKey key : EmailAddressKey.values()) {
                microsoft.exchange.webservices.data.property.complex.EmailAddress address =
                        CommonUtils.readValue(() -> item.getEmailAddresses().getEmailAddress(key), null);
                if (Objects.nonNull(address) && Objects.nonNull(address.getAddress())) {
                    emailAddresses.add(EwsItemConverters.emailAddress(address));
                }
            }
            contact.setEmailAddresses(emailAddresses);

            List<String> imAddresses = new ArrayList<>();
            // IM addresses are kept as bare strings; which key each came from is not stored.
            for (ImAddressKey key : ImAddressKey.values()) {
                String address = CommonUtils.readValue(() -> item.getImAddresses().getImAddressKey(key), null);
                if (Objects.nonNull(address)) {
                    imAddresses.add(address);
                }
            }
            contact.setImAddresses(imAddresses);

            List<Phone> phones = new ArrayList<>();
            // Each number found is tagged with the type string from PHONE_TYPES, e.g. a
            // MobilePhone number becomes a Phone of type mobile.
            for (Map.Entry<PhoneNumberKey, String> entry : PHONE_TYPES.entrySet()) {
                String number = CommonUtils.readValue(() -> item.getPhoneNumbers().getPhoneNumber(entry.getKey()), null);
                if (Objects.nonNull(number)) {
                    Phone phone = new Phone();
                    phone.setType(entry.getValue());
                    phone.setNumber(number);
                    phones.add(phone);
                }
            }
            contact.setPhones(phones);
            // The mobile number is stored here as well as in phones, where it appears with type
            // mobile.
            contact.setMobilePhone(CommonUtils.readValue(() -> item.getPhoneNumbers().getPhoneNumber(PhoneNumberKey.MobilePhone), null));

            // Each of the three addresses carries its type string, and is null when EWS has no
            // entry under that key.
            contact.setHomeAddress(address(item, PhysicalAddressKey.Home, "home"));
            contact.setBusinessAddress(address(item, PhysicalAddressKey.Business, "business"));
            contact.setOtherAddress(address(item, PhysicalAddressKey.Other, "other"));
            contact.setSingleValueExtendedProperties(EwsItemConverters.sizeProperty(item));
            return contact;
        };
    }

    /**
     * Returns null when the contact has no entry for the key; otherwise copies street, city,
     * state, country or region and postal code, each read through readValue except the postal
     * code.
     */
    private static Address address(microsoft.exchange.webservices.data.core.service.item.Contact item,
                                   PhysicalAddressKey key, String type) {
        PhysicalAddressEntry entry = CommonUtils.readValue(() -> item.getPhysicalAddresses().getPhysicalAddress(key), null);
        if (Objects.isNull(entry)) {
            return null;
        }
        Address address = new Address();
        address.setType(type);
        address.setStreet(CommonUtils.readValue(entry::getStreet, null));
        address.setCity(CommonUtils.readValue(entry::getCity, null));
        address.setState(CommonUtils.readValue(entry::getState, null));
        address.setCountryOrRegion(CommonUtils.readValue(entry::getCountryOrRegion, null));
        address.setPostalCode(entry.getPostalCode());
        return address;
    }
}
