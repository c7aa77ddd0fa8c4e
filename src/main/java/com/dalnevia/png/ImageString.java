package com.dalnevia.png;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from per-character images. Font data is static and shared, indexed by font slot, and
 * setCapacity must run before setFont or any drawing; each instance only caches its own pixel
 * width.
 */
final public class ImageString
{
	//////////////////////////////////////////////////////////////
	////// 				Instance variables 				//////
	//////////////////////////////////////////////////////////////
	
	private StringBuffer string;
	private int width;
	/**
	 * Starts one behind the global version so the first getWidth always measures.
	 */
	private byte fontVersion=(byte)(fontSetVersion-1);
	
	
	//////////////////////////////////////////////////////////////
	////// 				Instance methods 				//////
	//////////////////////////////////////////////////////////////

	public ImageString(int capacity)
	{
		super();
		string=new StringBuffer();
		string.setLength(capacity);
	}

	public ImageString(String str)
	{
		super();
		string=new StringBuffer(str);
	}

	public ImageString(char[] chars)
	{
		this(chars,0,chars.length);
	}

	public ImageString(char[] chars, int offset, int len)
	{
		super();
		string=new StringBuffer(len);
		string.append(chars,offset,len);
	}
	
	/**
	 * Returns the length of this <code>ImageString</code>.
	 * The length is equal to the number of Unicode
	 * code units in the string.
	 *
	 * @return  the length of the sequence of characters represented by this
	 *          <code>ImageString</code>.
	 */
	public int length()
	{
		return string.length();
	}

	/**
	 * Returns the <code>char</code> value at the 
	 * specified index. An index ranges from <code>0</code> to 
	 * <code>length() - 1</code>. The first <code>char</code> value of the sequence
	 * is at index <code>0</code>, the next at index <code>1</code>, 
	 * and so on, as for array indexing.
	 *
	 * <p>If the <code>char</code> value specified by the index is a
	 * surrogate, the surrogate value is returned.
	 *
	 * @param      index   the index of the <code>char</code> value.
	 * @return     the <code>char</code> value at the specified index of this string. 
	 *             The first <code>char</code> value is at index <code>0</code>.
	 * @exception IndexOutOfBoundsException  if the <code>index</code> 
	 *             argument is negative or not less than the length of this 
	 *             string.
	 */
	public char charAt(int index)
	{
		return string.charAt(index);
	}



	/**
	 * The specified character replaces the character
	 * at the index. The string is altered to represent a new character
	 * sequence, although its length remains the same.
	 *
	 * @param     index   the index of the character to modify.
	 * @param     ch      the new character.
	 * @exception IndexOutOfBoundsException  if <code>index</code> is 
	 *               negative or greater than or equal to 
	 *               <code>length()</code>.
	 */
	public void setCharAt(int index, char ch)
	{
		string.setCharAt(index,ch);
		// Forces the cached width to be measured again; setCharsAt goes through here, so each
		// replaced char resets it.
		fontVersion=(byte)(fontSetVersion-1);
	}

	/**
	 * Characters of the String argument are successively replaced with characters from 
	 * the new String argument. The string is altered to represent a new character
	 * sequence, but its length remains the same.
	 *
	 * @param     index   the index where to begin replacing characters.
	 * @param     chars      the new characters.
	 * @exception IndexOutOfBoundsException  if <code>index</code> is 
	 *               negative, or the new characters run past the end of this string.
	 */
	public void setCharsAt(int index, char[] chars)
	{
		setCharsAt(index,chars,0,chars.length);
	}

	/**
	 * Characters of the String argument are successively replaced with characters from 
	 * the new String argument. The string is altered to represent a new character
	 * sequence, but its length remains the same.
	 *
	 * @param     index   the index where to begin replacing characters.
	 * @param     chars      the new characters.
	 * @param     start_Index      the index of new char array to begin taking characters from.
	 * @param     size      the new characters to take.
	 * @exception IndexOutOfBoundsException  if <code>index</code> is 
	 *               negative, or the new characters run past the end of this string, 
	 *               or start_Index or size are out of a char array bounds.
	 */
	public void setCharsAt(int index, char[] chars, int start_Index, int size)
	{
		int i;
		for(i=0;i<size;i++)
		{
			setCharAt(index+i,chars[start_Index+i]);
		}
	}

	/**
	 * Characters of the String argument are successively replaced with characters from 
	 * the new String argument. The string is altered to represent a new character
	 * sequence, but its length remains the same.
	 *
	 * @param     index   the index where to begin replacing characters.
	 * @param     chars      the new characters.
	 * @exception IndexOutOfBoundsException  if <code>index</code> is 
	 *               negative, or the new characters run past the end of this string.
	 */
	public void setCharsAt(int index, String chars)
	{
		setCharsAt(index,chars.toCharArray());
	}

	public int getWidth()
	{
		// The cached width is valid only while no font switch or layout change has bumped
		// fontSetVersion since the last measure.
		if(fontVersion!=fontSetVersion)
		{
			width=getStringWidth(string,0,string.length());
			fontVersion=fontSetVersion;
		}

		return width;
	}

	/**
	 * Returns a string that contains the character sequence in this ImageString.
	 */
	public String toString()
	{
		return string.toString();
	}

	//////////////////////////////////////////////////////////////
	//////				Static variables 				//////
	//////////////////////////////////////////////////////////////
	// First we have some arrays containing ISO-8859-1 codes of useful
	// character groups (figures only, figures and capital letters
	// only, etc)
																	
	private static final byte[] FIGURES_ISO_CODES={48,49,50,51,52,53,54,55,56,57};
	/**
	 * ASCII codes: '0'-'9' then 'A'-'Z'. Their position in the array is the index of the matching
	 * image in the font image array.
	 */
	private static final byte[] FIGURES_ONECASELETTERS_ISO_CODES={48,49,50,51,52,53,54,55,56,57,65,66,
														67,68,69,70,71,72,73,74,75,76,77,78,79,80,
														81,82,83,84,85,86,87,88,89,90};
	private static final byte[] FIGURES_ALLCASELETTERS_ISO_CODES={48,49,50,51,52,53,54,55,56,57,65,66,
														67,68,69,70,71,72,73,74,75,76,77,78,79,80,
														81,82,83,84,85,86,87,88,89,90,97,98,99,100,
														101,102,103,104,105,106,107,108,109,110,111,112,
														113,114,115,116,117,118,119,120,121,122};
	
	private static final byte[] FIGURES_ALLCASELETTERS_PUNCTUATION_ISO_CODES={48,49,50,51,52,53,54,55,56,57,65,66,
														67,68,69,70,71,72,73,74,75,76,77,78,79,80,
														81,82,83,84,85,86,87,88,89,90,97,98,99,100,
														101,102,103,104,105,106,107,108,109,110,111,112,
														113,114,115,116,117,118,119,120,121,122,33,34,39,40,41,44,45,46,47,58,59,63};
	
	/**
	 * Values above 127 do not fit a Java byte, so they are cast and stored negative; readers must
	 * mask with 0xFF to get back 224..233.
	 */
	private static final byte[] FIGURES_ALLCASELETTERS_PUNCTUATION_SPECIALCHARS_ISO_CODES={48,49,50,51,52,53,54,55,56,57,65,66,
														67,68,69,70,71,72,73,74,75,76,77,78,79,80,
														81,82,83,84,85,86,87,88,89,90,97,98,99,100,
														101,102,103,104,105,106,107,108,109,110,111,112,
														113,114,115,116,117,118,119,120,121,122,33,34,39,40,41,44,45,46,47,58,59,63,
														(byte)224/*à*/,(byte)231/*ç*/,(byte)232/*è*/,(byte)233/*é*/};

	// There is only 256 ISO codes
	// After that we have a way to code ISO Codes, with two structures

	private static final int NB_ISO_CHARACTERS=256;

	// the low byte of a char code holds the referenced ISO code
	private static final int CODE_MASK=(1<<(8))-1;
	/**
	 * A SAME_IMAGE entry is (CODE_TYPE_SAME_IMAGE << 8) | target code; e.g. 'A' pointing to 'a' is
	 * 0xFE61, which is negative as a short and so never taken as an image index.
	 */
	private static final byte CODE_TYPE_SHIFT=8; 		// # bits of the code mask
	private static final byte CODE_TYPE_NONE=-1;		// char code is not represented by an image in the font image lists
	private static final byte CODE_TYPE_SAME_IMAGE=-2;	// char code has not its own image but uses the image of another character

	// Then we have a set of arrays which will represent font images lists
	private static byte fontSetVersion=1;

	private static byte currentSetFont=0;

	private static byte capacity;

	private static Image[][] fontImages;		// the font image lists

	private static short[][] ISOCodesCorrespondences;	// correspondence between ISO Char Codes and the image list
														// (see further)

	private static short[][] offX,offY;	// some offsets for pasting the font images

	private static int[] spaceWidth;		// the width of a space character

	private static int[] fontHeight;		// the height of the font --> max height of all characters

	private static int[] baselinePosition;	// the baseline position (position where the normal characters end...)

	/**
	 * Shared by every font slot, unlike charactersSpace, which is kept per slot.
	 */
	private static boolean charactersFixWidth;
	/**
	 * In fixed-width mode this is the whole cell width of each glyph; otherwise it is extra
	 * spacing added after each image.
	 */
	private static int[] charactersSpace;	// Width added before or after a font image, depending if the fixed character width option is true or false.

	//////////////////////////////////////////////////////////////
	//////				Static methods 					//////
	//////////////////////////////////////////////////////////////

	public static int getHeight()
	{
		return fontHeight[currentSetFont];
	}

	public static int getBaselinePosition()
	{
		return baselinePosition[currentSetFont];
	}

	public static int getStringWidth(String str)
	{
		return getStringWidth(str.toCharArray());
	}

	public static int getStringWidth(char[] chars)
	{
		return getStringWidth(chars,0,chars.length);
	}

	public static int getStringWidth(char[] chars, int start_Index, int size)
	{
		int i;
		int width=0;
		int char_Index;
		Image img;
		for(i=0; i<size; i++)
		{
			char_Index=getCharIndex(chars[i+start_Index]);

			if(char_Index>=0)
			{
				img=fontImages[currentSetFont][char_Index];
				// Fixed width counts only the cell size, whatever the image width.
				if(charactersFixWidth)width+=charactersSpace[currentSetFont];
				else width+=charactersSpace[currentSetFont]+img.getWidth();
			}

			else // character has no image
			{
				// Unmapped characters, including the space itself, advance by the font's space
				// width.
				width+=spaceWidth[currentSetFont];
			}
		}

		return width;
	}
	
	/**
	 * Same sum as the char[] version, but reads the buffer in place so getWidth does not copy it.
	 */
	private static int getStringWidth(StringBuffer string, int offset, int len)
	{
		int i;
		int width=0;
		int char_Index;
		Image img;
		for(i=0; i<len; i++)
		{
			char_Index=getCharIndex(string.charAt(i+offset));

			if(char_Index>=0)
			{
				img=fontImages[currentSetFont][char_Index];
				if(charactersFixWidth)width+=charactersSpace[currentSetFont];
				else width+=charactersSpace[currentSetFont]+img.getWidth();
			}

			else // character has no image
			{
				width+=spaceWidth[currentSetFont];
			}
		}

		return width;
	}


	private static int getCharIndex(char character)
	{
		// Negative results mean no image; callers then advance by the space width. Codes above
		// the ISO table have no image either.
		return character<NB_ISO_CHARACTERS ? ISOCodesCorrespondences[currentSetFont][character] : -1;
	}

	public static boolean setFiguresFont(int index, Image[] font_Images,
							short[] off_X, short[] off_Y, int space_Width)
	{
		return setFont(index,font_Images,FIGURES_ISO_CODES,off_X,off_Y,space_Width);
	}
	
	/**
	 * Returns a new array with the reference codes first and then the extras; a null extra array
	 * adds nothing.
	 */
	private static byte[] getISOCodes(byte[] reference_ISO_Codes,byte[] additional_ISO_Codes)
	{
		// A method to combine some ISO chars tables
		int additional_Length=(additional_ISO_Codes==null ? 0 : additional_ISO_Codes.length);
		byte[] ISO_Codes=new byte[reference_ISO_Codes.length+additional_Length];
		int index=0;
		int i,j;

		for(i=0; i<reference_ISO_Codes.length; i++,index++)
			ISO_Codes[index]=reference_ISO_Codes[i];
		
		for(j=0; j<additional_Length; j++,index++)
			ISO_Codes[index]=additional_ISO_Codes[j];

		return ISO_Codes;
	}

	public static byte[] getFiguresISOCodes(byte[] additional_ISO_Codes)
	{
		return getISOCodes(FIGURES_ISO_CODES,additional_ISO_Codes);
	}

	public static byte[] getFiguresLettersISOCodes(byte[] additional_ISO_Codes)
	{
		// Get codes for numbers and upper case letters...
		return getISOCodes(FIGURES_ONECASELETTERS_ISO_CODES,additional_ISO_Codes);
	}
	
	public static byte[] getFiguresAllLettersISOCodes(byte[] additional_ISO_Codes)
	{
		// Get codes for numbers, upper case and lower case letters...
		return getISOCodes(FIGURES_ALLCASELETTERS_ISO_CODES,additional_ISO_Codes);
	}
	
	public static byte[] getFiguresAllLettersPunctuationISOCodes(byte[] additional_ISO_Codes)
	{
		// Get codes for numbers, cased letters and marks...
		return getISOCodes(FIGURES_ALLCASELETTERS_PUNCTUATION_ISO_CODES,additional_ISO_Codes);
	}
	
	public static byte[] getFiguresAllLettersPunctuationSpecialCharsISOCodes(byte[] additional_ISO_Codes)
	{
		// Get codes for numbers, cased letters, marks and accentuated characters...
		return getISOCodes(FIGURES_ALLCASELETTERS_PUNCTUATION_SPECIALCHARS_ISO_CODES,additional_ISO_Codes);
	}

	
	public static boolean setFiguresLettersFont(int index, Image[] font_Images,
								short[] off_X, short[] off_Y, int space_Width)
	{
		return setFont(index,font_Images,FIGURES_ONECASELETTERS_ISO_CODES,off_X,off_Y,space_Width);
	}
	
	public static boolean setFiguresAllLettersFont(int index, Image[] font_Images,
				short[] off_X, short[] off_Y, int space_Width)
	{
		return setFont(index,font_Images,FIGURES_ALLCASELETTERS_ISO_CODES,off_X,off_Y,space_Width);
	}
	
	public static boolean setFiguresAllLettersPunctuationFont(int index, Image[] font_Images,
				short[] off_X, short[] off_Y, int space_Width)
	{
		return setFont(index,font_Images,FIGURES_ALLCASELETTERS_PUNCTUATION_ISO_CODES,off_X,off_Y,space_Width);
	}
	
	public static boolean setFiguresAllLettersPunctuationSpecialCharsFont(int index, Image[] font_Images,
				short[] off_X, short[] off_Y, int space_Width)
	{
		return setFont(index,font_Images,FIGURES_ALLCASELETTERS_PUNCTUATION_SPECIALCHARS_ISO_CODES,off_X,off_Y,space_Width);
	}
	
	public static boolean setFont(int index, Image[] font_Images, byte[] ISO_Codes,
										short[] off_X, short[] off_Y, int space_Width)
	{
		if(font_Images==null || ISO_Codes==null || off_X==null || off_Y==null)
			return false;

		// Every listed code needs an image and both offsets at the same index.
		if(font_Images.length<ISO_Codes.length || off_X.length<ISO_Codes.length
												|| off_Y.length<ISO_Codes.length)
			return false;

		// First we create the correspondence array :

		ISOCodesCorrespondences[index]=getBasicISOCorrespondences();
		short i;
		
		for(i=0; i<ISO_Codes.length; i++)
		{
			// The & 0xFF turns negative bytes (codes above 127) back into 0..255 table indices. If
			// a code is listed twice, the later position wins.
			ISOCodesCorrespondences[index][ISO_Codes[i]&0xFF]=i;
		}

		// Must run after the direct entries are written, so that links like 'a'->'A' resolve to an
		// image only when their target has one.
		ISOCodesCorrespondences[index]=computeCorrespondencesList(ISOCodesCorrespondences[index]);

		// Set the others parameters
		
		fontImages[index]=font_Images;
		offX[index]=off_X;
		offY[index]=off_Y;
		spaceWidth[index]=space_Width;

		fontHeight[index]=0;
		baselinePosition[index]=0;
		for(int j=0; j<ISO_Codes.length; j++)
		{
			fontHeight[index]=Math.max(fontHeight[index],font_Images[j].getHeight());
			// offY is the glyph top relative to the baseline, so the most negative offset gives
			// the ascent.
			baselinePosition[index]=Math.max(baselinePosition[index],-offY[index][j]);
		}

		// New images make every cached width stale. Resets layout to proportional with zero spacing
		// for the slot currently in use, which may not be the slot just set.
		fontSetVersion++;
		setCharactersLayout(0,false);
		return true;
	}

	public static void setCapacity(byte nb_Fonts)
	{
		// Replaces every table, so any fonts set before are dropped.
		fontImages = new Image[nb_Fonts][];
		ISOCodesCorrespondences = new short[nb_Fonts][];
		offX = new short[nb_Fonts][];
		offY = new short[nb_Fonts][];
		spaceWidth = new int[nb_Fonts];
		fontHeight = new int[nb_Fonts];
		baselinePosition = new int[nb_Fonts];
		charactersSpace = new int[nb_Fonts];

		capacity=nb_Fonts;
	}

	public static int getCapacity()
	{
		return capacity;
	}

	public static void useFont(byte index, int size_Value, boolean fix_Character_Width)
	{
		useFont(index);
		setCharactersLayout(size_Value,fix_Character_Width);
	}	
	
	public static void useFont(byte index)
	{
		if (currentSetFont!=index)
		{
			fontSetVersion++;
			currentSetFont=index;
		}
		// Always resets the layout to proportional with zero spacing; the three-argument overload
		// applies its own values afterwards.
		setCharactersLayout(0,false);
	}

	private static void setCharactersLayout(int size_Value, boolean fix_Character_Width)
	{
		if(charactersFixWidth!=fix_Character_Width || size_Value!=charactersSpace[currentSetFont])
		{
			fontSetVersion++;
			charactersFixWidth=fix_Character_Width;
			// A negative value is stored as 0, so a later call that passes the same negative value
			// still sees a change and bumps the version again.
			charactersSpace[currentSetFont]=Math.max(0, size_Value);
		}
	}

	// Each entry of the correspondences table holds either a font image index (>= 0),
	// CODE_TYPE_NONE, or CODE_TYPE_SAME_IMAGE in the high byte with the ISO code of
	// the character whose image is reused in the low byte.
	// The first method sets these basic links, the second one resolves them to image indices.

	private static short[] getBasicISOCorrespondences()
	{
		short[] ISO_Codes_Correspondences=new short[NB_ISO_CHARACTERS];
		int i;

		for(i=0; i<ISO_Codes_Correspondences.length; i++)
		{
			ISO_Codes_Correspondences[i]=CODE_TYPE_NONE;
		}

		for(i='A'; i<='Z'; i++)
		{
			// Starts from CODE_TYPE_NONE (all bits set), so &= simply writes the link value: upper
			// case falls back to the lower-case image.
			ISO_Codes_Correspondences[i] &= ((CODE_TYPE_SAME_IMAGE<<CODE_TYPE_SHIFT | 
											((i-'A')+'A'+32)&CODE_MASK));
		}

		// Lower case falls back to upper case; the cycle is stopped by the previous_Index check
		// during resolution.
		for(i='a'; i<='z'; i++)
		{
			ISO_Codes_Correspondences[i] &= (CODE_TYPE_SAME_IMAGE<<CODE_TYPE_SHIFT |
												((i-'a')+'a'-32)&CODE_MASK);
		}

		int A_Code_Index='A'; // Code for 'A' (65)

		for(i=192; i<=197; i++)
		{
			ISO_Codes_Correspondences[i] &= (CODE_TYPE_SAME_IMAGE<<CODE_TYPE_SHIFT | A_Code_Index&CODE_MASK);
		}
		
		int E_Code_Index='E'; // Code for 'E' (69)
		
		for(i=200; i<=203; i++)
		{
			ISO_Codes_Correspondences[i] &= (CODE_TYPE_SAME_IMAGE<<CODE_TYPE_SHIFT | E_Code_Index&CODE_MASK);
		}
		
		int I_Code_Index='I'; // Code for 'I' (73)

		for(i=204; i<=207; i++)
		{
			ISO_Codes_Correspondences[i] &= (CODE_TYPE_SAME_IMAGE<<CODE_TYPE_SHIFT | I_Code_Index&CODE_MASK);
		}
		
		int O_Code_Index='O'; // Code for 'O' (79)

		for(i=210; i<=214; i++)
		{
			ISO_Codes_Correspondences[i] &= (CODE_TYPE_SAME_IMAGE<<CODE_TYPE_SHIFT | O_Code_Index&CODE_MASK);
		}
		
		int U_Code_Index='U'; // Code for 'U' (85)
		
		for(i=217; i<=220; i++)
		{
			ISO_Codes_Correspondences[i] &= (CODE_TYPE_SAME_IMAGE<<CODE_TYPE_SHIFT | U_Code_Index&CODE_MASK);
		}
		
		int a_Code_Index='a'; // Code for 'a' (97)

		for(i=224; i<=229; i++)
		{
			ISO_Codes_Correspondences[i] &= (CODE_TYPE_SAME_IMAGE<<CODE_TYPE_SHIFT | a_Code_Index&CODE_MASK);
		}
		
		int e_Code_Index='e'; // Code for 'e' (101)
		
		for(i=232; i<=235; i++)
		{
			ISO_Codes_Correspondences[i] &= (CODE_TYPE_SAME_IMAGE<<CODE_TYPE_SHIFT | e_Code_Index&CODE_MASK);
		}
		
		int i_Code_Index='i'; // Code for 'i' (105)

		for(i=236; i<=239; i++)
		{
			ISO_Codes_Correspondences[i] &= (CODE_TYPE_SAME_IMAGE<<CODE_TYPE_SHIFT | i_Code_Index&CODE_MASK);
		}
		
		int o_Code_Index='o'; // Code for 'o' (111)

		for(i=242; i<=246; i++)
		{
			ISO_Codes_Correspondences[i] &= (CODE_TYPE_SAME_IMAGE<<CODE_TYPE_SHIFT | o_Code_Index&CODE_MASK);
		}
		
		int u_Code_Index='u'; // Code for 'u' (117)
		
		for(i=249; i<=252; i++)
		{
			ISO_Codes_Correspondences[i] &= (CODE_TYPE_SAME_IMAGE<<CODE_TYPE_SHIFT | u_Code_Index&CODE_MASK);
		}
		
		// { = (
		ISO_Codes_Correspondences['{']=(short)(CODE_TYPE_SAME_IMAGE<<CODE_TYPE_SHIFT | '('&CODE_MASK);
		ISO_Codes_Correspondences['}']=(short)(CODE_TYPE_SAME_IMAGE<<CODE_TYPE_SHIFT | ')'&CODE_MASK);
		
		// [ = (
		ISO_Codes_Correspondences['[']=(short)(CODE_TYPE_SAME_IMAGE<<CODE_TYPE_SHIFT | '('&CODE_MASK);
		ISO_Codes_Correspondences[']']=(short)(CODE_TYPE_SAME_IMAGE<<CODE_TYPE_SHIFT | ')'&CODE_MASK);
		
		return ISO_Codes_Correspondences;
	}
											
	private static short[] computeCorrespondencesList(short[] ISO_Code_Correspondences)
	{
		int i;

		for(i=0; i<ISO_Code_Correspondences.length; i++)
		{
			ISO_Code_Correspondences[i]=computeCorrespondenceIndex(ISO_Code_Correspondences,-1,i);
		}

		return ISO_Code_Correspondences;
	}
	
	private static short computeCorrespondenceIndex(short[] ISO_Correspondences, int previous_Index, int index)
	{
		// Already an image index, so no link to follow.
		if(ISO_Correspondences[index]>=0)
			return ISO_Correspondences[index];

		// Takes the high byte; the byte cast sign-extends it back to -1 or -2.
		byte code_Type=(byte)(ISO_Correspondences[index] >> CODE_TYPE_SHIFT & CODE_MASK);

		switch(code_Type)
		{
			case CODE_TYPE_SAME_IMAGE:
				int new_Index=(ISO_Correspondences[index])&CODE_MASK;
				// Stops a two-step cycle such as 'a'->'A'->'a'; a code with no image at either end
				// ends up as -1. Longer cycles are not guarded.
				if(new_Index!=previous_Index)
					return computeCorrespondenceIndex(ISO_Correspondences,index,new_Index);
				else break;
				
			default :
				break;
		}

		return -1;
	}
											
	// destructor for a font
	public static void dispose(int index)
	{
		ISOCodesCorrespondences[index] = null;
		fontImages[index] = null;
		offX[index] = null;
		offY[index] = null;
		spaceWidth[index] = 0;
		fontHeight[index] = 0;
		baselinePosition[index] = 0;
		charactersSpace[index] = 0;
	}
	
	public static void disposeAll()
	{
		// Must run before the arrays are set to null below, since dispose indexes into them.
		for (int i=0; i<capacity; i++)
		{
			dispose(i);
		}
		ISOCodesCorrespondences = null;
		fontImages = null;
		offX = null;
		offY = null;
		spaceWidth = null;
		fontHeight = null;
		baselinePosition = null;
		charactersSpace = null;
		capacity = 0;
	}

	/**
	 * Greedy word wrap on spaces and '\n'. A word wider than width still gets its own line,
	 * because of the current_End==-1 case. Returns null for null input.
	 */
	public static ImageString[] splitInLines(String str, int width)
	{
		int i;
		ImageString[] image_Strings;
		int begin_Index;
		int blank_Index;
		int line_Breaker;
		int current_Index,current_End;
		boolean cut_String;
		Vector character_Tabs;

		if(str==null) return null;

		begin_Index=0;
		blank_Index=0;
		current_Index=0;
		current_End=-1;

		character_Tabs=new Vector();

		while(begin_Index<str.length())
		{
			cut_String=false;

			blank_Index=str.indexOf(' ',current_Index);
			line_Breaker=str.indexOf('\n',current_Index);

			// Takes whichever of the next space or newline comes first; if only one is found, max
			// picks it over -1.
			if(blank_Index!=-1 && line_Breaker!=-1)
				current_Index=Math.min(blank_Index,line_Breaker);
			else current_Index=Math.max(blank_Index,line_Breaker);

			if(current_Index==-1)
			{
				if(getStringWidth(str.substring(begin_Index,str.length()))<=width ||
					current_End==-1)
					current_End=str.length();
				cut_String=true;
			}

			else if(current_Index==blank_Index)
			{
				if(getStringWidth(str.substring(begin_Index,current_Index))<=width ||
					current_End==-1)
					current_End=current_Index;
				else cut_String=true;
			}

			else if(current_Index==line_Breaker)
			{
				if(getStringWidth(str.substring(begin_Index,current_Index))<=width ||
					current_End==-1)
					current_End=current_Index;
				cut_String=true;
			}

			if(cut_String)
			{
				character_Tabs.addElement(new ImageString(str.substring(begin_Index,current_End)));
				// Skips the single separator character at current_End.
				current_Index=current_End+1;
				begin_Index=current_Index;
				current_End=-1;
			}

			else // if cut_String == false
			{
				// Steps past the space just accepted and keeps looking for a longer fit.
				current_Index=Math.max(current_Index,blank_Index)+1;
			}

		}

		image_Strings=new ImageString[character_Tabs.size()];
		for(i=0; i<character_Tabs.size(); i++)
			image_Strings[i]=(ImageString)character_Tabs.elementAt(i);

		character_Tabs.removeAllElements();
		character_Tabs=null;
		return image_Strings;
	}

	public static void draw(Graphics g, ImageString str, int x, int y, int anchor)
	{
		// Zero means TOP|LEFT, as with the platform's own drawing calls.
		if(anchor==0)
			anchor|=Graphics.TOP|Graphics.LEFT;

		// Analyze anchor and compute x,y of drawing:
		int vertical_Anchor=anchor&(Graphics.TOP|Graphics.VCENTER|Graphics.BASELINE|Graphics.BOTTOM);
		int horizontal_Anchor=anchor&(Graphics.LEFT|Graphics.HCENTER|Graphics.RIGHT);
		int draw_X=x;
		int draw_Y=y+(getBaselinePosition());
		// Compute the X draw component, with respect to horizontal anchor
		switch(horizontal_Anchor)
		{
			case Graphics.LEFT: draw_X=x; break;
			// Halving by shift; for an odd width, e.g. 7, it puts 3 pixels left of x.
			case Graphics.HCENTER: draw_X=x-(str.getWidth()>>1); break;
			case Graphics.RIGHT: draw_X=x-(str.getWidth()); break;
			default: throw new IllegalArgumentException("Bad anchor parameter");
		}

		// Compute the Y draw component; draw_Y is the baseline of the characters
		switch(vertical_Anchor)
		{
			case Graphics.TOP: draw_Y=y+getBaselinePosition(); break;
			case Graphics.VCENTER: draw_Y=y+(getBaselinePosition())-(getHeight()>>1); break;
			case Graphics.BASELINE: draw_Y=y; break;
			case Graphics.BOTTOM: draw_Y=y+(getBaselinePosition())-(getHeight()); break;
			default: throw new IllegalArgumentException("Bad anchor parameter");
		}

		int i;
		int char_Index;
		Image img;
		for(i=0; i<str.length(); i++)
		{
			char_Index=getCharIndex(str.charAt(i));

			if(char_Index>=0)
			{
				img=fontImages[currentSetFont][char_Index];
				// In fixed-width mode the glyph is centred in its cell; e.g. cell 10 and image 6
				// shift it by 2.
				g.drawImage(img,draw_X+(charactersFixWidth?(
												(charactersSpace[currentSetFont]-img.getWidth())>>1)
												:0)+offX[currentSetFont][char_Index],
									draw_Y+offY[currentSetFont][char_Index],Graphics.TOP|Graphics.LEFT);
				if(charactersFixWidth)draw_X+=charactersSpace[currentSetFont];
				else draw_X+=img.getWidth()+charactersSpace[currentSetFont];
			}
			else // character has no image
			{
				draw_X+=spaceWidth[currentSetFont];
			}
		}
	}
}
