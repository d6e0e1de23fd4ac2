package de.telbevex.android.app.model.parser;

import de.telbevex.android.app.model.EventHolder;
import de.telbevex.android.app.model.IEvent;
import de.telbevex.android.app.model.IListHolder;
import de.telbevex.android.app.model.Meldung;
import de.telbevex.android.app.model.MeldungHolder;

import persist.PersistException;
import persist.XmlPersister;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import parse.ParseFailure;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML Data provider
 */
public class XmlDeserializer implements IDataProvider {

    /**
     * One persister is created per deserializer and reused for both report kinds.
     */
    private XmlPersister persister;
    
    public XmlDeserializer(){
    	persister = new XmlPersister();
    }

    @Override
    public IListHolder<IEvent> deserializeBlitz(String data) throws PersistException, IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, XmlPullParserException, XMLStreamException, ParseFailure, ParserConfigurationException, SAXException {
        // This reads into EventHolder, the XML counterpart of EventHolderJson.
        return persister.read(EventHolder.class, data, false);
    }

    /**
     * The search for "<root" is case-sensitive and also finds a root element with attributes.
     * Without a match the data is parsed as it is, and a missing root fails the XML parse.
     */
    @SuppressWarnings("rawtypes")
	@Override
	public IListHolder<Meldung> deserializeVerkehr(String data) throws PersistException, IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, XmlPullParserException, XMLStreamException, ParseFailure, ParserConfigurationException, SAXException{
		// skip everything before the root element
		int root = data.indexOf("<root");
		data = root < 0 ? data : data.substring(root);
    	return persister.read(MeldungHolder.class, data, false);
	}
    
}
