// Runs the EWS and Autodiscover stand-in on the example tenant through ews-java-api, as the back end calls it.
package com.company.stubs.m365;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import microsoft.exchange.webservices.data.autodiscover.AlternateMailbox;
import microsoft.exchange.webservices.data.autodiscover.AlternateMailboxCollection;
import microsoft.exchange.webservices.data.autodiscover.AutodiscoverService;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.DefaultExtendedPropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope;
import microsoft.exchange.webservices.data.autodiscover.enumeration.UserSettingName;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.Contact;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemAttachment;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinitionBase;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.ItemChange;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EwsStandInTest {

    private static final ExtendedPropertyDefinition ORIGINAL_EXTERNAL_ID;

    static {
        try {
            ORIGINAL_EXTERNAL_ID = new ExtendedPropertyDefinition(DefaultExtendedPropertySet.PublicStrings, "OriginalExternalId", MapiPropertyType.String);
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    @TempDir
    Path dir;
    private M365StandIn standIn;
    private String base;
    private String bearer;
    private ExchangeService service;

    @BeforeEach
    void start() throws Exception {
        try (Stream<Path> files = Files.walk(Path.of("tenant"))) {
            for (Path file : files.toList()) {
                Files.copy(file, dir.resolve(Path.of("tenant").relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        standIn = new M365StandIn(0, dir);
        base = "http://127.0.0.1:" + standIn.getPort() + "/";
        bearer = token("https://outlook.office365.com/.default");
        service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
        service.setUrl(URI.create(base + "EWS/Exchange.asmx"));
        service.setCredentials(new WebCredentials("x", "y"));
        service.getHttpHeaders().put("Authorization", bearer);
        service.getHttpHeaders().put("X-AnchorMailbox", "alice@contoso.example");
        service.setImpersonatedUserId(new ImpersonatedUserId(ConnectingIdType.PrincipalName, "alice@contoso.example"));
    }

    private String token(String scope) throws Exception {
        String form = "client_id=5b0c2f7e-1d3a-4c6b-8e9f-0a1b2c3d4e5f&client_secret=stand-in-secret&grant_type=client_credentials&scope=" + scope;
        HttpResponse<String> token = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "contoso.example/oauth2/v2.0/token"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                HttpResponse.BodyHandlers.ofString());
        return "Bearer " + TenantData.JSON.readTree(token.body()).get("access_token").asText();
    }

    @AfterEach
    void stop() {
        service.close();
        standIn.close();
    }

    @Test
    void findFoldersAndAutodiscover() throws Exception {
        List<String> top = new ArrayList<>();
        FolderView view = new FolderView(100, 0);
        view.setPropertySet(new PropertySet(BasePropertySet.IdOnly, FolderSchema.DisplayName, FolderSchema.FolderClass,
                FolderSchema.ChildFolderCount, FolderSchema.TotalCount));
        for (Folder folder : service.findFolders(FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.MsgFolderRoot), view)) {
            top.add(folder.getDisplayName() + ":" + folder.getFolderClass() + ":" + folder.getChildFolderCount() + ":" + folder.getTotalCount());
        }
        assertEquals(List.of("Inbox:IPF.Note:1:3", "Sent Items:IPF.Note:0:1", "Drafts:IPF.Note:0:0", "Notes:IPF.StickyNote:0:1",
                "Calendar:IPF.Appointment:0:2", "Contacts:IPF.Contact:1:2"), top);
        view = new FolderView(2, 1);
        view.setTraversal(FolderTraversal.Deep);
        var page = service.findFolders(FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.MsgFolderRoot), view);
        assertEquals(8, page.getTotalCount());
        assertEquals("Projects", page.getFolders().get(0).getDisplayName());
        assertEquals(Integer.valueOf(3), page.getNextPageOffset());
        List<String> holds = new ArrayList<>();
        for (Folder folder : service.findFolders(FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.RecoverableItemsRoot), new FolderView(100))) {
            holds.add(folder.getDisplayName());
        }
        assertEquals(List.of("Deletions", "DiscoveryHolds", "Purges"), holds);
        Folder publicRoot = Folder.bind(service, FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.PublicFoldersRoot));
        assertEquals(1, publicRoot.getChildFolderCount());

        AutodiscoverService autodiscover = new AutodiscoverService(URI.create(base + "autodiscover/autodiscover.svc"), ExchangeVersion.Exchange2010_SP2);
        autodiscover.setCredentials(new WebCredentials("x", "y"));
        autodiscover.getHttpHeaders().put("Authorization", bearer);
        AlternateMailboxCollection mailboxes = (AlternateMailboxCollection) autodiscover
                .getUserSettings("alice@contoso.example", UserSettingName.AlternateMailboxes).getSettings().get(UserSettingName.AlternateMailboxes);
        AlternateMailbox archive = mailboxes.getEntries().getFirst();
        assertEquals("Archive:In-Place Archive - Alice Archer", archive.getType() + ":" + archive.getDisplayName());
    }

    @Test
    void syncFolderItemsReportsOnlyChanges() throws Exception {
        FolderId inbox = FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Inbox);
        ChangeCollection<ItemChange> first = service.syncFolderItems(inbox, PropertySet.getIdOnly(), null, 2, SyncFolderItemsScope.NormalItems, null);
        assertEquals(2, first.getCount());
        assertTrue(first.getMoreChangesAvailable());
        ChangeCollection<ItemChange> rest = service.syncFolderItems(inbox, PropertySet.getIdOnly(), null, 50, SyncFolderItemsScope.NormalItems, first.getSyncState());
        assertEquals(List.of("Create:AAMk/alice/m3"), changes(rest));

        Path alice = dir.resolve("users/alice.json");
        ObjectNode user = (ObjectNode) TenantData.JSON.readTree(alice.toFile());
        ArrayNode messages = (ArrayNode) user.get("mailFolders").get(0).get("messages");
        ((ObjectNode) messages.get(0)).put("subject", "Quarterly review (moved)");
        messages.remove(1);
        TenantData.JSON.writeValue(alice.toFile(), user);
        ChangeCollection<ItemChange> second = service.syncFolderItems(inbox, PropertySet.getIdOnly(), null, 50, SyncFolderItemsScope.NormalItems, rest.getSyncState());
        assertEquals(List.of("Update:AAMk/alice/m1", "Delete:AAMk/alice/m2"), changes(second));
    }

    @Test
    void getItemWithAttachments() throws Exception {
        List<Item> items = new ArrayList<>();
        items.add(Item.bind(service, new ItemId("AAMk/alice/m1"), PropertySet.getIdOnly()));
        items.add(Item.bind(service, new ItemId("AAMk/alice/m3"), PropertySet.getIdOnly()));
        service.loadPropertiesForItems(items, new PropertySet(BasePropertySet.FirstClassProperties, new PropertyDefinitionBase[]{ItemSchema.Attachments,
                new ExtendedPropertyDefinition(4240, MapiPropertyType.Integer), new ExtendedPropertyDefinition(12299, MapiPropertyType.Binary)}));
        EmailMessage m1 = (EmailMessage) items.get(0);
        assertEquals("Quarterly review", m1.getSubject());
        assertEquals("bob@contoso.example", m1.getFrom().getAddress());
        assertEquals(2, m1.getExtendedProperties().getCount());
        FileAttachment file = (FileAttachment) m1.getAttachments().getItems().getFirst();
        assertEquals("agenda.txt", file.getName());
        file.load();
        assertArrayEquals(Files.readAllBytes(dir.resolve("files/agenda.txt")), file.getContent());

        ItemAttachment attached = (ItemAttachment) items.get(1).getAttachments().getItems().getFirst();
        attached.load(ItemSchema.MimeContent);
        String mime = new String(attached.getItem().getMimeContent().getContent(), StandardCharsets.UTF_8);
        assertTrue(mime.contains("Subject: Budget") && mime.contains("budget.csv"), mime);
    }

    @Test
    void createItemThenFindIt() throws Exception {
        EmailMessage message = new EmailMessage(service);
        message.setSubject("Restored review");
        message.setBody(MessageBody.getMessageBodyFromText("Restored from the backup."));
        message.setExtendedProperty(ORIGINAL_EXTERNAL_ID, "AAMk-alice-m1");
        message.getAttachments().addFileAttachment("notes.txt", "restored notes".getBytes(StandardCharsets.UTF_8));
        message.save(FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Inbox));

        SearchFilter filter = new SearchFilter.SearchFilterCollection(LogicalOperator.And,
                new SearchFilter.IsEqualTo(ORIGINAL_EXTERNAL_ID, "AAMk-alice-m1"), new SearchFilter.IsEqualTo(ItemSchema.Subject, "Restored review"));
        FindItemsResults<Item> found = service.findItems(FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Inbox), filter, new ItemView(1));
        assertEquals(1, found.getTotalCount());
        Item item = Item.bind(service, found.getItems().getFirst().getId(), new PropertySet(BasePropertySet.FirstClassProperties, ItemSchema.Attachments));
        assertEquals(message.getId().getUniqueId(), item.getId().getUniqueId());
        assertEquals("notes.txt", item.getAttachments().getItems().getFirst().getName());

        String graphId = item.getId().getUniqueId().replace('/', '-');
        HttpResponse<String> graph = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "v1.0/users/alice%40contoso.example/messages/"
                + graphId + "?$select=subject")).header("Authorization", token("https://graph.microsoft.com/.default")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("Restored review", TenantData.JSON.readTree(graph.body()).path("subject").asText(), graph.body());
    }

    @Test
    void recoveryWritesShowInLaterReads() throws Exception {
        Folder folder = new Folder(service);
        folder.setDisplayName("Restored");
        folder.save(FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.MsgFolderRoot));
        Folder bound = Folder.bind(service, folder.getId());
        assertEquals(null, bound.getFolderClass());
        bound.setExtendedProperty(new ExtendedPropertyDefinition(13843, MapiPropertyType.String), "IPF.Note");
        bound.update();
        assertEquals("IPF.Note", Folder.bind(service, folder.getId()).getFolderClass());

        Contact contact = new Contact(service);
        contact.setDisplayName("Restored Contact");
        contact.setContactPicture(new byte[]{1, 2, 3});
        contact.save(folder.getId());
        Item moved = Item.bind(service, contact.getId(), PropertySet.getIdOnly()).move(FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Contacts));
        assertEquals(0, Folder.bind(service, folder.getId()).getTotalCount());
        assertTrue(Contact.bind(service, moved.getId()).getHasPicture());
        moved.delete(DeleteMode.HardDelete);
        assertEquals(2, Folder.bind(service, FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Contacts)).getTotalCount());
    }

    private static List<String> changes(ChangeCollection<ItemChange> changes) throws Exception {
        List<String> list = new ArrayList<>();
        for (ItemChange change : changes) {
            list.add(change.getChangeType() + ":" + change.getItemId().getUniqueId());
        }
        return list;
    }
}
