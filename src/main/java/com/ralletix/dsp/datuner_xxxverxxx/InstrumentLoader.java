package com.ralletix.dsp.datuner_xxxverxxx;

import com.ralletix.dsp.libdatuner_xxxverxxx.DbgLog;
import com.ralletix.dsp.libdatuner_xxxverxxx.DspParams;
import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteMapping;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Offers the built-in instruments (InstrumentLoaderDefaultXml) to the instrument picker and makes
 * the chosen tuning the active note mapping. The picker stores the names of the instrument, type
 * and tuning in the "temperament" strings 1, 2 and 3 and notifies 3; empty or unknown names mean
 * no tuning, which puts the chromatic tuner mapping back.
 */
public class InstrumentLoader
{
	private static InstrumentLoader instance = null;

	private InstrumentLoaderElements.Category category = new InstrumentLoaderElements.Category();
	private InstrumentLoaderElements.Reference chosen = null;
	private Runnable onChangeListener = null;

	/**
	 * DspParams keeps receivers as weak references, so the receiver is held here for as long as
	 * the loader lives.
	 */
	private final DspParams.NotificationReceiver receiver = new DspParams.NotificationReceiver()
	{
		public void onParamChanged(DspParams params, DspParams.DspParam param)
		{
			apply(params);
		}
	};

	private InstrumentLoader(DspParams params)
	{
		// The octave numbers of the notes are read against FreqToNoteGlobals.configOffset, so
		// this must run after FreqToNoteGlobals.init.
		try
		{
			parse(InstrumentLoaderDefaultXml.XML);
		}
		catch (Exception e)
		{
			DbgLog.reportError("InstrumentLoader", "Could not parse the built-in instruments", e);
			category = new InstrumentLoaderElements.Category();
		}
		params.register(new DspParams.KeySpec("temperament", 3), receiver);
	}

	/**
	 * Each call builds a new loader for params, replacing the previous one.
	 */
	public static synchronized void init(DspParams params)
	{
		instance = new InstrumentLoader(params);
	}

	public static InstrumentLoader getInstance()
	{
		return instance;
	}

	public String[] getInstruments()
	{
		return namesOf(category);
	}

	/**
	 * An index out of range gives an empty list.
	 */
	public String[] getTypes(int instrumentIndex)
	{
		return namesOf(childAt(category, instrumentIndex));
	}

	public String[] getTunings(int instrumentIndex, int typeIndex)
	{
		return namesOf(childAt(childAt(category, instrumentIndex), typeIndex));
	}

	/**
	 * The three getters name the active tuning and all return null when none is active.
	 */
	public String getInstrument()
	{
		InstrumentLoaderElements.Reference ref = chosen;
		return (ref != null) ? ref.getParent().getParent().name : null;
	}

	public String getType()
	{
		InstrumentLoaderElements.Reference ref = chosen;
		return (ref != null) ? ref.getParent().name : null;
	}

	public String getTuning()
	{
		InstrumentLoaderElements.Reference ref = chosen;
		return (ref != null) ? ref.name : null;
	}

	/**
	 * Applies the choice saved in params, as a notification of "temperament" 3 would.
	 */
	public void restore(DspParams params)
	{
		apply(params);
	}

	/**
	 * The listener runs after every applied choice, and once here so that it starts from the
	 * current one.
	 */
	public void setOnChangeListener(Runnable listener)
	{
		onChangeListener = listener;
		if (listener != null)
			listener.run();
	}

	/*
	 * Reads the names from "temperament" 1..3, makes a mapping of that tuning's notes active (or
	 * none, for the chromatic tuner) and tells the listener.
	 */
	private void apply(DspParams params)
	{
		InstrumentLoaderElements.Reference found = find(
			stringOf(params, 1), stringOf(params, 2), stringOf(params, 3));
		FreqToNoteMapping mapping = null;

		if (found != null)
		{
			mapping = new FreqToNoteMapping();
			found.fillInstruments(new InstrumentLoaderElements.InstrumentFiller(mapping));
			mapping.sortEntries();
			if (mapping.size() == 0)
			{
				mapping = null;
				found = null;
			}
		}

		chosen = found;
		FreqToNoteMapping.setActiveMapping(params, mapping);

		Runnable listener = onChangeListener;
		if (listener != null)
			listener.run();
	}

	private InstrumentLoaderElements.Reference find(String instrument, String type, String tuning)
	{
		if (isEmpty(instrument) || isEmpty(type) || isEmpty(tuning))
			return null;

		InstrumentLoaderElements.Group group = category.findGroup(instrument);
		if (group == null)
			return null;
		InstrumentLoaderElements.Subgroup subgroup = group.findSubgroup(type);
		if (subgroup == null)
			return null;
		return subgroup.findReference(tuning);
	}

	private static String stringOf(DspParams params, int slot)
	{
		DspParams.DspParam param = params.findParam("temperament", slot);
		return (param != null) ? param.getString() : null;
	}

	private static boolean isEmpty(String s)
	{
		return (s == null || s.length() == 0);
	}

	private static InstrumentLoaderElements.Node childAt(InstrumentLoaderElements.Node node, int index)
	{
		if (node == null || node.children == null || index < 0 || index >= node.children.size())
			return null;
		return node.children.get(index);
	}

	private static String[] namesOf(InstrumentLoaderElements.Node node)
	{
		if (node == null || node.children == null)
			return new String[0];

		String[] names = new String[node.children.size()];
		int i = 0;
		for (InstrumentLoaderElements.Node child : node.children)
			names[i++] = child.name;
		return names;
	}

	/*
	 * Builds the tree from <instruments> <instrument name> <type name> <tuning name> <note note>.
	 */
	private void parse(String xml) throws Exception
	{
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new InputSource(new StringReader(xml))).getDocumentElement();

		for (Element instrument : elements(root, "instrument"))
		{
			InstrumentLoaderElements.Group group =
				new InstrumentLoaderElements.Group(instrument.getAttribute("name"), instrument);
			category.addChild(group);

			for (Element type : elements(instrument, "type"))
			{
				InstrumentLoaderElements.Subgroup subgroup =
					new InstrumentLoaderElements.Subgroup(type.getAttribute("name"), type);
				group.addChild(subgroup);

				for (Element tuning : elements(type, "tuning"))
				{
					InstrumentLoaderElements.Reference reference = new InstrumentLoaderElements.Reference(
						tuning.getAttribute("name"), tuning, null, null, null);
					subgroup.addChild(reference);

					for (Element note : elements(tuning, "note"))
						reference.addNote(new InstrumentLoaderElements.Note(note, reference));
				}
			}
		}
	}

	private static ArrayList<Element> elements(Element parent, String tag)
	{
		ArrayList<Element> list = new ArrayList<Element>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE && tag.equals(child.getNodeName()))
				list.add((Element)child);
		}
		return list;
	}
}
