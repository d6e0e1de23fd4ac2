/*
 * Contract for turning raw downloaded text into holders of traffic reports (deserializeVerkehr)
 * and events (deserializeBlitz), so the JSON and XML readers can be swapped behind one type. The
 * throws lists cover the checked exceptions the XML parser may raise. The JSON implementation
 * declares none, but callers that go through this interface must still handle them all.
 */
package de.telbevex.android.app.model.parser;

import de.telbevex.android.app.model.IEvent;
import de.telbevex.android.app.model.IListHolder;
import de.telbevex.android.app.model.Meldung;

import persist.PersistException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;

import parse.ParseFailure;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public interface IDataProvider {
	/**
	 * @param data raw traffic report data
	 * @return holder of the parsed reports
	 */
	@SuppressWarnings("rawtypes")
	public IListHolder<Meldung> deserializeVerkehr(String data) throws PersistException, IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, XmlPullParserException, XMLStreamException, ParseFailure, ParserConfigurationException, SAXException;

	/**
	 * @param data raw event data
	 * @return holder of the parsed events
	 */
    @SuppressWarnings("rawtypes")
	public IListHolder<IEvent> deserializeBlitz(String data) throws IOException, PersistException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, ParseException, XmlPullParserException, XMLStreamException, ParseFailure, ParserConfigurationException, SAXException;
}
