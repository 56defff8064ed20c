package com.amazon.adrive.client.i18n;

import amazon.localization.stringsdb.AmznString;

import java.io.UnsupportedEncodingException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LocaleResource class for loading resources from Locale and do substitutes for
 * pre-define macros/tokens.
 * 
 */
public final class LocaleResource {

    /**
     * Types of LocaleResource we can have. Note that the String here is used as
     * the key to retrieve the file in resources.properties folder. So, if the
     * resource file is moved, changed name please make sure the enum
     * String/value point to the resources correctly.
     */
    public static enum Type {
        STRING("strings"), IMAGE("images"), LINK("links"), UISTYLE("uistyle");

        private final String value;

        private Type(final String value) {
            this.value = value;
        }

        public String getString() {
            return this.value;
        }
    };

    private static final Logger logger = LoggerFactory.getLogger(LocaleResource.class);

    private final ResourceBundle resourceBundle;

    /**
     * Read once at class load; changing the default locale afterwards does not reload any bundle.
     */
    private static final Locale locale = Locale.getDefault();

    /**
     * Filled once in the static block below, so every type shares one bundle for the life of the
     * process.
     */
    private static final EnumMap<Type, LocaleResource> localeMap = new EnumMap<Type, LocaleResource>(Type.class);

    static {
        // Base name is "resources.properties.i18n." plus the type value, e.g.
        // "resources.properties.i18n.strings".
        localeMap.put(Type.STRING, new LocaleResource("resources.properties.i18n." + Type.STRING.getString()));
        localeMap.put(Type.IMAGE, new LocaleResource("resources.properties.i18n." + Type.IMAGE.getString()));
        localeMap.put(Type.LINK, new LocaleResource("resources.properties.i18n." + Type.LINK.getString()));
        // uistyle is looked up by language and variant only, without the country
        localeMap.put(Type.UISTYLE,
                new LocaleResource("resources.properties.i18n." + Type.UISTYLE.getString(), new Locale(locale
                        .getLanguage(), "", locale.getVariant())));
    }

    /**
     * Uses the class-wide default locale. ResourceBundle.getBundle throws MissingResourceException
     * when no bundle exists, which here surfaces during class initialisation.
     */
    private LocaleResource(final String baseName) {
        logger.debug("Awing locale: {}", locale);
        this.resourceBundle = ResourceBundle.getBundle(baseName, LocaleResource.locale);
    }

    /**
     * Takes an explicit locale so uistyle can drop the country part of the default locale.
     */
    private LocaleResource(final String baseName, final Locale locale) {
        logger.debug("Awing locale: {}", locale);
        this.resourceBundle = ResourceBundle.getBundle(baseName, locale);
    }

    /**
     * Interface to get a proper LocaleResource based on the input type.
     * 
     * @param type
     *            - the desired Type we want to query from the LocaleResource
     *            interface
     * @return the LocalResource object for the input Type
     */
    public static LocaleResource getLocaleResource(final Type type) {
        // Never null for a non-null type, since the static block registers all four types.
        return localeMap.get(type);
    }

    /**
     * Get the message given the property name and with substitutes from the
     * predefined SUBSTITUTES map
     * 
     * @param property
     *            - the property name
     * @return the actual message with substitutes
     */
    public String get(final Property property) {
        final String key = property.getKey();
        String latin1String = null;
        try {
            // Properties files are read as ISO-8859-1, so re-encoding to those bytes and decoding
            // as UTF-8 recovers text saved as UTF-8. For example, "é" stored as bytes C3 A9 is
            // read as "Ã©" and comes back as "é".
            latin1String = resourceBundle.getString(key);
            // Conversion for UTF-8 encoding
            final byte[] tmp = latin1String.getBytes("ISO-8859-1");
            final AmznString string = new AmznString(null, null, new String(tmp, "UTF-8"));
            return string.getValue(LocaleResource.SUBSTITUTES);
        } catch (final UnsupportedEncodingException e) {
            logger.error("Encoding Error", latin1String, e);
            return "!" + latin1String + "!";
        } catch (final MissingResourceException e) {
            logger.error("The resource for {} is not found", property, e);
            return "!" + property.toString() + "!";
        }

    }

    /**
     * Get the message given the property key.
     * 
     * @param key
     *            - the property name
     * @return the actual message without any substitute
     */
    public String get(final String key) {
        // Unlike the Property overloads, a missing key is not caught here, so
        // MissingResourceException reaches the caller.
        String latin1String = null;
        try {
            latin1String = resourceBundle.getString(key);

            // Conversion for UTF-8 encoding
            final byte[] tmp = latin1String.getBytes("ISO-8859-1");
            return new String(tmp, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            logger.error("Encoding Error", latin1String, e);
            return "!" + latin1String + "!";
        }
    }

    /**
     * Get the message given the property name and with substitutes
     * 
     * @param property
     *            - the property name
     * @param substituteMacros
     *            - substitutes needed in the message
     * @return the actual message with substitutes
     */
    public String get(final Property property, final Map<String, String> substituteMacros) {
        // Copy first so caller macros can override the shared defaults without changing
        // SUBSTITUTES.
        final Map<String, String> substitutes = new HashMap<String, String>();
        substitutes.putAll(LocaleResource.SUBSTITUTES);
        // Caller entries are applied last, so they win on duplicate names.
        substitutes.putAll(substituteMacros);

        final String key = property.getKey();
        String latin1String = null;
        try {
            latin1String = resourceBundle.getString(key);

            // Conversion for UTF-8 encoding
            final byte[] tmp = latin1String.getBytes("ISO-8859-1");
            final String utf8String = new String(tmp, "UTF-8");
            final AmznString string = new AmznString(null, null, utf8String);
            return string.getValue(substitutes);
        } catch (final UnsupportedEncodingException e) {
            logger.error("Encoding Error", latin1String, e);
            return "!" + latin1String + "!";
        } catch (final MissingResourceException e) {
            logger.error("The resource for {} is not found", property, e);
            return "!" + property.toString() + "!";
        }
    }

    /**
     * Shared defaults for every lookup with substitutes; mutable and static, so an edit here
     * affects all callers.
     */
    private static Map<String, String> SUBSTITUTES = new HashMap<String, String>();
    static {
        LocaleResource.SUBSTITUTES.put("html", "html");
        LocaleResource.SUBSTITUTES.put("paraBreak", "p");
        LocaleResource.SUBSTITUTES.put("lineBreak", "br");
        LocaleResource.SUBSTITUTES.put("hyperLink", "href");
        LocaleResource.SUBSTITUTES.put("copyRight", "&copy;");
        LocaleResource.SUBSTITUTES.put("center", "center");
        LocaleResource.SUBSTITUTES.put("imgLink", "img");
        LocaleResource.SUBSTITUTES.put("linkStyle", "style='text-decoration: none'");
    }
}
