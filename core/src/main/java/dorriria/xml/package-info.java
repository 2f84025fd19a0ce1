/**
 * JAXB bindings of the DorriRia XML files. Public fields are bound; scalars are attributes, lists child elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package dorriria.xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
