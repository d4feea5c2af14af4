package com.ralletix.dsp.datuner_xxxverxxx;

import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteDataTypes;
import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteGlobals;
import com.ralletix.dsp.libdatuner_xxxverxxx.FreqToNoteMapping;
import com.ralletix.dsp.libdatuner_xxxverxxx.HelperMath;
import com.ralletix.dsp.libdatuner_xxxverxxx.NoteConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import org.w3c.dom.Element;

public class InstrumentLoaderElements
{
	/* Tree of Category > Group > Subgroup > Reference > Note nodes built from XML elements.
	 
	Every level may carry a "ver" attribute.
	A reference reads the attributes "reference", "transposition" and "scale".
	A note reads "frequency" or "note", and "cents", "symbol", "superscript" and "subscript".
*/

	static class InstrumentFiller
	{
		/**
		 * count is the running entry index across all notes filled through this filler. It
		 * advances only when an entry is added, so indices stay consecutive.
		 */
		private FreqToNoteMapping mapping;
		private int count=0;
		
		InstrumentFiller(FreqToNoteMapping instrumentMapping)
		{
			mapping=instrumentMapping;
		}
		
		/**
		 * A note whose octave is -1000 (not given) and that gives no frequency is tried once for
		 * every octave of the default mapping. A note without a valid frequency adds nothing.
		 */
		public void fill(Note note)
		{
			
			boolean bValid=false;
			double freq=440.0;
			NoteConverter freqConv;
			int octave_idx = note.octave;
			int octave_last_idx=note.octave;
			
			//Walk from the minimum possible tuner note with the given index to the max
			if (note.octave == -1000 && note.frequency <= 0.0)
			{
				FreqToNoteMapping tunerMapping=FreqToNoteMapping.getDefaultMapping();
				octave_idx=tunerMapping.getOctave(0);
				octave_last_idx=tunerMapping.getOctave(tunerMapping.getMaxIndex());
			}
			for(int idx=octave_idx;idx<=octave_last_idx; idx++)
			{
				
				bValid=false;
				//Frequency takes precedence over noteIndex, if it is given and valid we calculate the frequency supposing it was  a freq in A440
				//If not we check for noteIndex >= 0
				if (note.frequency > 0.0 || ( (note.noteIndex >= 0 && (idx != -1000) )) )
				{
					int noteIdx=note.noteIndex;
					
					//If frequency is > 0 then we use it and we correct it to A440 so that we can use NoteConverter.
					if ( note.frequency > 0)
					{
						// Rescales to A440 as 440 / reference * frequency. For example, reference
						// 442 with frequency 442 gives 440. getReference(true) turns a
						// non-positive reference into 440, so the divisor is never zero.
						freq=440.0 / ((Reference)note.getParent()).getReference(true) * note.frequency;
						
						//If frequency provided  has also octave and noteIhdex specified, and is consistent we keep those values.
						if (noteIdx >=0 && idx != -1000 )
						{
							octave_idx=idx;
						}
						else //Else calculate the octave and noteIndex from the note
						{
							freqConv=new NoteConverter(440.0);
							freqConv.setFrequency(freq);
							octave_idx=freqConv.getOctave();
							noteIdx=freqConv.getNoteIndex();
						}
						bValid=true;
					}
					//If valid noteIndex and octave, extract frequency from tuner mapping
					else if ( (noteIdx >=0 && idx != -1000 ))
					{
						FreqToNoteDataTypes.FreqToNoteData fnote;
						FreqToNoteMapping tunerMapping=FreqToNoteMapping.getTunerMapping();
												
						// A null entry means the tuner mapping has no such note and octave, so
						// nothing is added.
						fnote=tunerMapping.getEntry(noteIdx, idx);

						if ( fnote != null)
						{
							freq=fnote.getFrequency();
							bValid=true;
							//If cents are specified alter frequency accordingly
							if ( note.cents != 0.0)
							{
								// Multiplies by 2^(cents/1200). For example, +100 cents is
								// x1.0595, so 440 becomes 466.16. Cents apply only on this path,
								// not to a given frequency.
								freq=freq*Math.pow(2,note.cents / 1200);
							}
						}
						octave_idx=idx;
					}
					
					//Once noteIndex and octave have been calculated and there's valid frequency we can add the
					//new entry to the instrument
					
					if (bValid)
					{
						String symbol=null;
						String superscript=null;
						String subscript=null;
						
						// Empty strings become null in the entry.
						if ((note.symbol != null) && (note.symbol.length()>0))
							symbol=note.symbol;
						if ((note.superscript != null) && (note.superscript.length()>0))
							superscript=note.superscript;
						if ((note.subscript != null) && (note.subscript.length()>0))
							subscript=note.subscript;
						
						FreqToNoteDataTypes.FreqToNoteDataInstrument fnote=new FreqToNoteDataTypes.FreqToNoteDataInstrument(
								freq,
								count,
								noteIdx,
								octave_idx, 
								symbol,
								superscript,
								subscript);
						mapping.addEntry(fnote);
						count++;
					}
				}
			}
			
		}
	}
	
	static class Note extends Node 
	{
		String symbol;
		String superscript;
		String subscript;
		int noteIndex;
		int octave;
		double frequency;
		//These are cents for tuning correction
		double cents;
		
		public Note (Element element, Reference reference)
		{
			super.readVersion(element);
			symbol=null;
			subscript="";
			superscript="";
			// -1000 means "not given". fill tests octave against it.
			noteIndex=-1000;
			octave=-1000;
			frequency=-1;
			cents=0;
			
			this.parent=reference;
			
			
			// These locals shadow the fields, so field writes below need "this.".
			String fre=null;
			String symbol=null;
			String superscript=null;
			String subscript=null;
			String note=null;
			String cents=null;
			
			
			frequency=-1.0;
			// DOM getAttribute returns "" for a missing attribute, so the length checks are what
			// detect absence.
			fre=element.getAttribute("frequency");
			symbol=element.getAttribute("symbol");
			superscript=element.getAttribute("superscript");
			subscript=element.getAttribute("subscript");
			note=element.getAttribute("note");
			cents=element.getAttribute("cents");
			
			if (symbol != null && symbol.length()>0)
				this.symbol=symbol;
			if (superscript != null && superscript.length()>0)
				this.superscript=superscript;
			if (subscript != null && subscript.length()>0)
				this.subscript=subscript;
			if (cents!= null && cents.length()>0)
				this.cents=HelperMath.parseNumber(cents);
			
			// A frequency attribute wins. The note attribute is parsed only when frequency is
			// absent.
			if (fre != null && fre.length()>0)
				this.frequency=HelperMath.parseNumber(fre);
			
			else if (note != null && note.length() > 0)
			{
				char[] letters;
				letters=note.toCharArray();
				boolean bSharp=false, bFlat=false, bOctave=false;
				
				int j=0;
				int hNote=-1;
				// A letter sets hNote to 2 * (letter - 'a'), giving a=0, b=2, c=4 ... g=12. A
				// later letter overwrites an earlier one. '#' adds 1, and 's' subtracts 1 only
				// without '#'. Any digit marks an octave. For example, "C#4" gives 5, which is
				// Csh, with an octave.
				for(j=0; j< letters.length; j++)
				{
					if (letters[j]  >= 'a' &&
						letters[j]  <= 'g')
					{
						hNote=letters[j] - 'a';
						hNote*=2;
					}
					else if(letters[j]  >= 'A' &&
							letters[j]  <= 'G')
					{
						hNote=letters[j] - 'A';
						hNote*=2;
					}
					else if (letters[j] == '#')
						bSharp=true;
					else if (letters[j] == 's')
						bFlat=true;
					else if ( letters[j]  >= '0' &&
							    letters[j]  <= '9')
						bOctave=true;
				}
				
				if (bSharp)
					hNote++;
				else if (bFlat)
					hNote--;
				
				NoteConverter.notesT tempNote=NoteConverter.notesT.C;
				
				// Even values are natural notes and odd values sharps. 3 and 9 map to B and E.
				// Text without a letter leaves hNote at -1, which maps to Gsh.
				switch(hNote)
				{
				case -1:
					tempNote=NoteConverter.notesT.Gsh;
					break;
				case 0:
					tempNote=NoteConverter.notesT.A;
					break;
				case 1:
					tempNote=NoteConverter.notesT.Ash;
					break;
				case 2:
				case 3:
					tempNote=NoteConverter.notesT.B;
					break;
				case 4:
					tempNote=NoteConverter.notesT.C;
					break;
				case 5:
					tempNote=NoteConverter.notesT.Csh;
					break;
				case 6:
					tempNote=NoteConverter.notesT.D;
					break;
				case 7:
					tempNote=NoteConverter.notesT.Dsh;
					break;
				case 8:
				case 9:
					tempNote=NoteConverter.notesT.E;
					break;
				case 10:
					tempNote=NoteConverter.notesT.F;
					break;
				case 11:
					tempNote=NoteConverter.notesT.Fsh;
					break;
				case 12:
					tempNote=NoteConverter.notesT.G;
					break;
				case 13:
					tempNote=NoteConverter.notesT.Gsh;
					break;
				default:
					tempNote=NoteConverter.notesT.A;
					break;
				}
				
				if (bOctave)
				{
					// The octave number is the rounded parse of the whole note text.
					int hNoteOctave=(int)Math.round(HelperMath.parseNumber( note ));
					
					int scaleOffset=((Reference)this.parent).scale;
					int hOffset=0;
					int actualNote=tempNote.ordinal();
					// With scale ordinal 0, the octave is the written number minus configOffset.
					// Otherwise it is one lower, except for notes whose ordinal is below the
					// scale's ordinal.
					if (scaleOffset == 0)
						hOffset=hNoteOctave - FreqToNoteGlobals.configOffset;
					else
					{
						hOffset=hNoteOctave - (FreqToNoteGlobals.configOffset + 1);
						if (actualNote < scaleOffset)
							hOffset++;
					}
					
					this.noteIndex=actualNote;
					
					this.octave=hOffset;
					
				}
				else
				{
					this.noteIndex=tempNote.ordinal();
					// With no digit, the octave stays unset, so fill expands the note across all
					// octaves.
					this.octave=-1000;
				}
				
				// The attribute locals decide this. Defaults are filled only on the note-name
				// path.
				if ( symbol == null || symbol.length() <=0 )
					this.symbol=FreqToNoteMapping.getDefaultMapping().getNoteName(tempNote.ordinal());
				if ( superscript == null || superscript.length() <=0 )
					this.superscript=FreqToNoteMapping.getDefaultMapping().getNoteSymbol(tempNote.ordinal());
				
			} // else if (note != null && note.length() > 0)
						
		}

	}

	/**
	 * reference 0 and transposition -1000 mean unset. Notes are kept in their own list and
	 * children stays null, hence the overrides below.
	 */
	static class Reference  extends Node 
	{
		String symbol;
		String superscript;
		String subscript;
		private double reference=0.0;
		private int scale;
		private int transposition=-1000;
		ArrayList<Note> notes;
		
		public Reference (String refName, Element element, String symbol, String superscript, String subscript)
		{
			super.readVersion(element);
			children=null;
			name=refName;
			this.symbol=symbol;
			this.superscript=superscript;
			this.subscript=subscript;
			notes=new ArrayList<Note>();
			scale=NoteConverter.notesT.C.ordinal();
			
			String scalestr=null;
			String referencestr=null;
			String transpositionstr=null;
			
			referencestr=element.getAttribute("reference");
			
			if (referencestr != null && referencestr.length() > 0)
				reference=HelperMath.parseNumber(referencestr);
			
			transpositionstr=element.getAttribute("transposition");
			if (transpositionstr != null && transpositionstr.length() > 0)
			{
				transposition = (int) Math.round( HelperMath.parseNumber(transpositionstr));
			}
			
			scalestr=element.getAttribute("scale");
			
			if (scalestr != null && scalestr.length() > 0)
			{
				// Locale.US keeps lowercasing independent of the device locale. Only the first
				// character counts, and unknown letters keep C.
				scalestr=scalestr.toLowerCase(Locale.US);
				switch(scalestr.charAt(0))
				{
				case 'a':
					scale=NoteConverter.notesT.A.ordinal();
					break;
				case 'b':
					scale=NoteConverter.notesT.B.ordinal();
					break;
				case 'c':
					scale=NoteConverter.notesT.C.ordinal();
					break;
				case 'd':
					scale=NoteConverter.notesT.D.ordinal();
					break;
				case 'e':
					scale=NoteConverter.notesT.E.ordinal();
					break;
				case 'f':
					scale=NoteConverter.notesT.F.ordinal();
					break;
				case 'g':
					scale=NoteConverter.notesT.G.ordinal();
					break;
				default:
					break;
				}
			}
			
		}
		
		/**
		 * With validation, an unset or non-positive reference reads as 440. For example, 0 becomes
		 * 440.
		 */
		public double getReference(boolean bValidate)
		{
			if(bValidate)
			{
				if (reference <= 0)
					return 440.0;
				else return reference;
			}
			else
				return reference;
		}
		
		public int getTransposition()
		{
			return transposition;
		}
		
		public void fillInstruments(InstrumentFiller filler)
		{
			if (notes != null )
			{
				synchronized (notes)
				{
					for (Note iter : notes)
					{
						filler.fill(iter);
					}
				}
			}
		}
		
		@Override
		public void addChild (Node node)
		{
			// Only Note children are accepted, and any other Node fails the cast. The note's
			// parent is set by its own constructor, not here.
			addNote( (Note)node);
		}
		
		public void addNote(Note note)
		{
			notes.add(note);
		}
		
		@Override
		public int countDescendants()
		{
			if (notes!=null )
				return notes.size();
			else
				return  0;
		}
	}
	
	static class Subgroup extends Node
	{
		public Subgroup (String refName, Element element)
		{
			super.readVersion(element);
			children=new LinkedList<Node>();
			name=refName;
		}
		public Reference findReference(String refName)
		{
			return (Reference)super.findChild(refName);
		}
	}
	static class Group extends Node
	{
		public Group (String refName, Element element)
		{
			super.readVersion(element);
			children=new LinkedList<Node>();
			name=refName;
		}
		public Subgroup findSubgroup(String refName)
		{
			return (Subgroup)super.findChild(refName);
		}
	}
	static class Category  extends Node
	{
		
		public Category()
		{
			children=new LinkedList<Node>();
			name="Category";
		}
		public Category(String refName)
		{
			children=new LinkedList<Node>();
			name=refName;
		}
		public Group findGroup(String refName)
		{
			return (Group)super.findChild(refName);
		}
		public void setVersion(float version)
		{
			super.version=version;
		}
		/**
		 * External nodes are moved in, not copied, and addChild re-parents them. Names match
		 * case-insensitively. All children of external must be Groups, and so on down the levels.
		 */
		public void merge(Category external)
		{
			if (external != null)
			{
				if(external.children != null)
				{
					for (Node iterator: external.children)
					{
						Group newGroup = (Group)iterator;
						Group oldGroup=findGroup(newGroup.name);
						
						
						/*
						 * We check for different cases for both Groups.
						 * If the name doesn't exist, we just add it
						 * If the name exists, and the version number is newer, 
						 * we remove and replace the existing
						 * If the name exists and the version number is the same we try to merge
						 * */
						if (oldGroup == null)
						{
							addChild(newGroup);
						} //if (oldGroup == null)
						else if (newGroup.version > oldGroup.version)
						{
							removeChild(oldGroup);
							addChild(newGroup);
						} //else if (newGroup.version > oldGroup.version)
						//merge the two identical Groups
						else
						{
							if (newGroup.children != null)
							{
								for (Node iterator2: newGroup.children)
								{
									Subgroup newSubgroup=(Subgroup)iterator2;
									
									Subgroup oldSubgroup=oldGroup.findSubgroup(newSubgroup.name);
									
									
									//We check for the same condition that at the previous level.
									if (oldSubgroup == null)
									{
										oldGroup.addChild(newSubgroup);
									} //if (oldSubgroup == null)
									
									else if (newSubgroup.version > oldSubgroup.version)
									{
										oldGroup.removeChild(oldSubgroup);
										oldGroup.addChild(newSubgroup);
									} //else if (newSubgroup.version > oldSubgroup.version)
									//merge the two identical Subgroups
									else
									{
										if (newSubgroup.children != null)
										{
											for (Node iterator3: newSubgroup.children)
											{
												Reference newReference=(Reference)iterator3;
												
												Reference sameName=oldSubgroup.findReference(newReference.name);
												
												if (sameName == null)
												{
													oldSubgroup.addChild(newReference);
												}
												//References with the same name exist, we add to progressively detect duplicates by
												//removing duplicates when adding
												else if (newReference.version >= sameName.version)
												{
													oldSubgroup.removeChild(sameName);
													oldSubgroup.addChild(newReference);
												} //else if newreference.version  >= sameName.version
											}// for
										}
									} //merge Subgroup
									
								}
							} //if newGroup.children not null
						} //merge Group
					} 
				}
			}
		}
	}
	static class Node implements Comparable<Object>
	{
		
		protected LinkedList <Node> children;
		protected Node parent;
		protected String name="";
		protected float version=0.0f;
		
		private void setParent(Node node)
		{
			parent=node;
		}
		
		public void addChild (Node node)
		{
			// The parent is set even when children is null and the node is not stored.
			node.setParent(this);
			
			if (children != null)
				children.add(node);
		}
		
		/**
		 * A missing or unparseable "ver" leaves version unchanged (0 by default). Exceptions are
		 * swallowed.
		 */
		public void readVersion(Element element)
		{
			try
			{
				String str=element.getAttribute("ver");
				
				if (str != null && str.length() > 0)
				{
					this.version=(float)HelperMath.parseNumber(str);
				}
			}
			catch (Exception e)
			{
				
			}
		}
		
		/**
		 * Counts every node below this one, not itself. For example, a subgroup holding two
		 * references of 3 notes each counts 2 + 6 = 8.
		 */
		public int countDescendants()
		{
			int count=0;
			if ( children != null)
			{
				for (Node iterator: children)
				{
					count+=1 + iterator.countDescendants();
				}
			}
			return count;
		}
		
		/**
		 * Returns the first case-insensitive name match, or null. children must be non-null.
		 */
		public Node findChild(String refName)
		{
			boolean bFound=false;
			Node rRet=null;
			Iterator<Node> iterator;
			Node temp;
			
			iterator = children.listIterator();
			
			while ((bFound == false) && iterator.hasNext() )
			{
				temp=iterator.next();
				
				if(refName.compareToIgnoreCase(temp.name) == 0 )
				{
					rRet=temp;
					bFound=true;
					break;
				}
			}
			
			return rRet;
		}
		
		public void removeChild( Node node)
		{
			if (children != null)
				children.remove(node);
		}
		
		public Node getParent()
		{
			return parent;
		}

		/**
		 * Orders by name only and is case-sensitive, unlike findChild. another must be a Node.
		 */
		@Override
		public int compareTo(Object another) 
		{
			Node anotherNode=(Node)another;
			
			return this.name.compareTo(anotherNode.name);
		}
		
		public float getVersion()
		{
			return version;
		}
	}
}
