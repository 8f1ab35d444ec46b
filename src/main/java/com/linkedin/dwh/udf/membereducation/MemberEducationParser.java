/*
 * Turns profile education XML into a MemberEducationPojo tree with XStream. The constructor
 * configures one reusable XStream, and parse only deserializes with it.
 */
package com.linkedin.dwh.udf.membereducation;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;
import com.thoughtworks.xstream.io.xml.XppDomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses Profile Education XML string.
 *  
 */
public class MemberEducationParser {
	
	private XStream xStream;

	/**
	 * Names use Z in place of $ and a single _ for an underscore, instead of XStream's escaped
	 * forms.
	 */
	private final XmlFriendlyReplacer replacer = new XmlFriendlyReplacer("Z", "_");

	public MemberEducationParser(){
		xStream=new XStream(new XppDomDriver(replacer));
		// NONE comes first because it clears every permission, so afterwards only null, primitives
		// and the listed classes can be built.
		xStream.addPermission(NoTypePermission.NONE);
		xStream.addPermission(NullPermission.NULL);
		xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xStream.allowTypes(new Class[] {
				MemberEducationPojo.class, C.class, LES.class, LE.class,
				String.class, List.class, ArrayList.class });
		xStream.alias("edu", MemberEducationPojo.class);
		xStream.alias("c", C.class);
		xStream.alias("les", LES.class);
		xStream.alias("le", LE.class);
		xStream.autodetectAnnotations(true);
		// le elements sit directly inside les, with no wrapper element around listLe.
		xStream.addImplicitCollection(LES.class, "listLe", LE.class);
	}

	public MemberEducationPojo parse(String xml){
		return (MemberEducationPojo) xStream.fromXML(xml);
	}

}
