/*
 * Gives the Outlook gates of one session. Each gate is made on first use and kept for the
 * session; the OAuth2 gate is MSGraphOAuth2GateImpl. The OneDrive, SharePoint, Teams and Groups
 * gate factories build on this one.
 */
package com.company.office365.outlook.gate;

import com.company.core.data.SessionFactory;
import com.company.core.gate.GateFactory;
import com.company.office365.outlook.gate.impl.AttachmentGateImpl;
import com.company.office365.outlook.gate.impl.CalendarGateImpl;
import com.company.office365.outlook.gate.impl.ContactGateImpl;
import com.company.office365.outlook.gate.impl.FolderGateImpl;
import com.company.office365.outlook.gate.impl.ImmutableIdGateImpl;
import com.company.office365.outlook.gate.impl.MSGraphOAuth2GateImpl;
import com.company.office365.outlook.gate.impl.MessageGateImpl;
import com.company.office365.outlook.gate.impl.OneNoteGateImpl;
import com.company.office365.outlook.gate.impl.SystemGateImpl;
import com.company.office365.outlook.gate.impl.UserGateImpl;
import com.company.office365.outlook.gate.impl.UserLicenseDetailGateImpl;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class OutlookGateFactory implements GateFactory {

    private final SessionFactory<?, ?> sessionFactory;
    private final Map<Class<?>, Object> gates = new ConcurrentHashMap<>();

    public OutlookGateFactory(SessionFactory<?, ?> sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    protected SessionFactory<?, ?> getSessionFactory() {
        return sessionFactory;
    }

    /**
     * The session's gate of the given class, made by the constructor reference on first use. A gate
     * may be made from another gate of the session, so the map is not held while one is made; of two
     * made at once, the one stored first is kept.
     */
    @SuppressWarnings("unchecked")
    protected <G> G getGate(Class<G> clazz, Function<SessionFactory<?, ?>, ? extends G> constructor) {
        Object gate = gates.get(clazz);
        if (gate == null) {
            Object made = constructor.apply(sessionFactory);
            gate = Objects.requireNonNullElse(gates.putIfAbsent(clazz, made), made);
        }
        return (G) gate;
    }

    @Override
    public MSGraphOAuth2GateImpl getOAuth2Gate() {
        return getGate(MSGraphOAuth2GateImpl.class, MSGraphOAuth2GateImpl::new);
    }

    public SystemGate getSystemGate() {
        return getGate(SystemGate.class, SystemGateImpl::new);
    }

    public UserGate getUserGate() {
        return getGate(UserGate.class, UserGateImpl::new);
    }

    public UserLicenseDetailGate getUserLicenseDetailGate() {
        return getGate(UserLicenseDetailGate.class, UserLicenseDetailGateImpl::new);
    }

    public FolderGate getFolderGate() {
        return getGate(FolderGate.class, FolderGateImpl::new);
    }

    public MessageGate getMessageGate() {
        return getGate(MessageGate.class, MessageGateImpl::new);
    }

    public ContactGate getContactGate() {
        return getGate(ContactGate.class, ContactGateImpl::new);
    }

    public CalendarGate getCalendarGate() {
        return getGate(CalendarGate.class, CalendarGateImpl::new);
    }

    public AttachmentGate getAttachmentGate() {
        return getGate(AttachmentGate.class, AttachmentGateImpl::new);
    }

    public ImmutableIdGate getImmutableIdGate() {
        return getGate(ImmutableIdGate.class, ImmutableIdGateImpl::new);
    }

    public OneNoteGate getOneNoteGate() {
        return getGate(OneNoteGate.class, OneNoteGateImpl::new);
    }
}
