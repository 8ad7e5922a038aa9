/*
 * Turns one attachments item into either a file expression or a braced object, name and type
 * triple. All parts are kept as unevaluated text expressions.
 */
package com.welvatec.tordarel.tools;

/**
 * One attachment item of the EmailSender's attachments attribute.
 * 
 * An item in braces, {object,name,type}, attaches the value of an object
 * expression (usually $field), with an optional attachment name and content
 * type. Any other item is a file URL expression, which may hold $field
 * references and wildcards.
 */
public class EmailAttachment {
	private final String file;
	private final String object;
	private final String type;
	private final String name;

	private EmailAttachment(String file, String object, String name, String type) {
		this.file = file;
		this.object = object;
		this.name = name;
		this.type = type;
	}

	/**
	 * Parse one item
	 * 
	 * @param item text of the item
	 * @return the attachment, or null for a blank item
	 */
	public static EmailAttachment parse(String item) {
		if (item == null || item.trim().length() == 0)
			return null;
		item = item.trim();
		// The item is trimmed before the brace test, so surrounding spaces do not turn a braced
		// item into a file. An item of just {} gives an attachment whose four parts are all null.
		if (!(item.startsWith("{") && item.endsWith("}")))
			return new EmailAttachment(item, null, null, null);
		// The split limit of 3 keeps any further commas inside the type. For example,
		// {$f,a.txt,text/plain; x=1,y} gives object $f, name a.txt and type "text/plain; x=1,y",
		// while {$f} gives only an object.
		String[] parts = item.substring(1, item.length() - 1).split(",", 3);
		return new EmailAttachment(null, part(parts, 0), part(parts, 1), part(parts, 2));
	}

	// A missing or blank part is null
	private static String part(String[] parts, int i) {
		// Parts the item does not supply and parts made only of whitespace both become null, so
		// {,a.txt} has no object but does have a name.
		return i < parts.length && parts[i].trim().length() > 0 ? parts[i].trim() : null;
	}

	/** @return the file URL expression, or null for an object */
	public String getFile() {
		return file;
	}

	/** @return the object expression, or null for a file */
	public String getObject() {
		return object;
	}

	/** @return the content type expression, or null */
	public String getType() {
		return type;
	}

	/** @return the attachment name expression, or null */
	public String getName() {
		return name;
	}
}
