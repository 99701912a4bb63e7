/*
 * Builds a Smack IQ with the child element <purge xmlns="urn:xmpp:mam:tmp">, asking the server to
 * purge archived messages. The request takes one of two forms: a single id attribute, or start,
 * end and with child elements. The constructors are protected, so instances come from subclasses
 * or this package. The serialised form depends only on whether id is set when the stanza is built.
 */
package com.app.rcn.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.Jid;

public class PurgeMam extends IQ {
    private static final String ELEMENT = "purge";
    private static final String NAME_SPACE = "urn:xmpp:mam:tmp";

    private static final String START = "start";
    private static final String END = "end";
    private static final String WITH = "with";
    private static final String ID = "id";

    private String start;
    private String end;
    private Jid with;

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public Jid getWith() {
        return with;
    }

    public void setWith(Jid with) {
        this.with = with;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private String id;

    protected PurgeMam(String start, String end, Jid with) {
        super(ELEMENT,NAME_SPACE);
        setStart(start);
        setEnd(end);
        setWith(with);

    }

    protected PurgeMam(String id) {
        super(ELEMENT,NAME_SPACE);
        setId(id);

    }
    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
            IQChildElementXmlStringBuilder xml) {
        // The range form writes start and end unchanged, and calls asBareJid on with, so with must
        // be non-null whenever id is null.
        if (getId() == null) {
            xml.rightAngleBracket();
            xml.element(START, getStart());
            xml.element(END, getEnd());
            xml.element(WITH, getWith().asBareJid().toString());
        } else {
            // The id form puts the id as an attribute on <purge> and adds no children.
            xml.attribute(ID, getId());
            xml.rightAngleBracket();
        }
        return xml;
    }

}
