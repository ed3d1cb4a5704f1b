/*
 * Reads a dialog configuration XML through SAX callbacks and stores captions and URLs into the
 * DialogConfig passed to the constructor. startElement tracks the context: the language from a ui
 * element, the dialog type from authDialog or common, and which item the following text belongs
 * to. onEndElement then sends the text of each caption or url element to the matching DialogConfig
 * setter, along with the current type and language. Later start tags overwrite this context, but
 * end tags never clear it, so stored values depend on document order.
 */
package app.license.ui;

import org.xml.sax.Attributes;

import xml.XmlElementHandler;

public class ConfigXmlHandler extends XmlElementHandler {
	private final String							uiTag				= "ui";
	private final String							authDialogTag		= "authDialog";
	private final String							commonTag			= "common";
	private final String							purchaseButtonTag	= "purchaseButton";
	private final String							supportButtonTag	= "supportButton";
	private final String							authMessageTag		= "authMessage";
	private final String							licenseIdTag		= "licenseid";
	private final String							userIdTag			= "userid";
	private final String							passwordTag			= "password";
	private final String							captionTag			= "caption";
	private final String							urlTag				= "url";
	/**
	 * Dialog type passed to every setter; it stays "_default" until an authDialog or common
	 * element sets it.
	 */
	private String									currentType			= "_default";
	/**
	 * Stays null until a ui element is seen; a ui element without a lang attribute sets
	 * "_default".
	 */
	private String									currentLang			= null;
	/**
	 * Selects which setter a caption or url goes to; while it is null, both apply methods drop the
	 * text.
	 */
	private ConfigXmlHandler.ElementType				currentElement		= null;

	private static enum ElementType {
		dialogtitle, purchaseButton, supportButton, authMessage, licenseid, userid, password
	};

	public ConfigXmlHandler(final DialogConfig licenseConfig) {
		this.model = licenseConfig;
	}

	/**
	 * Stores caption text for the current element. Directly under authDialog or common the element
	 * is dialogtitle, so <common><caption>X</caption> calls setDialogTitle(X, "_common",
	 * currentLang).
	 */
	private void applyCaption(final String value) {
		if (currentElement == null) {
			return;
		}

		switch (currentElement) {
		case dialogtitle:
			((DialogConfig) model).setDialogTitle(value, currentType, currentLang);
			break;
		case purchaseButton:
			((DialogConfig) model).setPurchaseCaption(value, currentType, currentLang);
			break;
		case supportButton:
			((DialogConfig) model).setSupportCaption(value, currentType, currentLang);
			break;
		case authMessage:
			((DialogConfig) model).setAuthMessage(value, currentType, currentLang);
			break;
		case licenseid:
			((DialogConfig) model).setLicenseIdLabel(value, currentType, currentLang);
			break;
		case userid:
			((DialogConfig) model).setUserIdLabel(value, currentType, currentLang);
			break;
		case password:
			((DialogConfig) model).setPasswordLabel(value, currentType, currentLang);
			break;
		default:
			break;
		}
	}

	/**
	 * Only the two button elements carry URLs; a url seen while any other element is current is
	 * ignored.
	 */
	private void applyUrl(final String value) {
		if (currentElement == null) {
			return;
		}
		switch (currentElement) {
		case purchaseButton:
			((DialogConfig) model).setPurchaseUrl(value, currentType, currentLang);
			break;
		case supportButton:
			((DialogConfig) model).setSupportUrl(value, currentType, currentLang);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onEndElement(final String localName) {
		// Text collected by the base handler for the element that just closed.
		final String content = text.toString();
		if (localName.equals(captionTag)) {
			applyCaption(content);
		}
		else if (localName.equals(urlTag)) {
			applyUrl(content);
		}
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) {
		// The base class is called first so that its per-element handling runs before this
		// handler's state changes.
		super.startElement(uri, localName, qName, attributes);

		if (localName.equals(uiTag)) {
			if (attributes.getValue("lang") != null) {
				currentLang = attributes.getValue("lang");
			}
			else {
				currentLang = "_default";
			}
		}
		else if (localName.equals(authDialogTag)) {
			currentElement = ElementType.dialogtitle;
			if (attributes.getValue("type") != null) {
				currentType = attributes.getValue("type");
			}
			else {
				currentType = "_default";
			}

		}
		else if (localName.equals(commonTag)) {
			currentElement = ElementType.dialogtitle;
			currentType = "_common";

		}
		else if (localName.equals(purchaseButtonTag)) {
			currentElement = ElementType.purchaseButton;
		}
		else if (localName.equals(supportButtonTag)) {
			currentElement = ElementType.supportButton;
		}
		else if (localName.equals(authMessageTag)) {
			currentElement = ElementType.authMessage;
		}
		else if (localName.equals(licenseIdTag)) {
			currentElement = ElementType.licenseid;
		}
		else if (localName.equals(userIdTag)) {
			currentElement = ElementType.userid;
		}
		else if (localName.equals(passwordTag)) {
			currentElement = ElementType.password;
		}

	}

}
