/*
 * Turns a stream of HTML or plain text into layout boxes, running on its own low-priority thread
 * that is started by the constructor and waits until input is ready. load picks a character
 * encoding through setEncoding, which hands a reader to parseStream; parseStream sets up Lex and
 * raises inputReady, and run then pulls tokens through processNextToken until input ends or halt
 * is called. Tags are mapped to numeric ids through TAG_TABLE and go through handleTag in a fixed
 * order of gates (META, title, frames, script, style, math, applet, forms) before reaching the
 * layout switch. Text goes to addText, which either lays words out as BoxWord boxes or gathers
 * them into pendingText for titles, math, options and text areas. The current block state (bc) and
 * text style (tc) are shared by all handlers; start tags save them on blockStack and textStack,
 * and end tags restore them.
 */
package ice.iblite;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.StringTokenizer;

final class Parser
  implements Runnable
{
  /**
   * Maps each tag name, and its end tag written with a leading slash, to the id that handleTag
   * dispatches on; the static block copies the pairs into TAG_TABLE. AREA is listed twice, and the
   * later put replaces the earlier one, so AREA resolves to 1016, the id the switch handles.
   */
  private static StringCode[] TAG_CODES = { new StringCode("AREA", 1000), new StringCode("BASE", 1001), new StringCode("BR", 1002), new StringCode("DD", 1003), new StringCode("DT", 1004), new StringCode("FRAME", 1005), new StringCode("HR", 1006), new StringCode("INPUT", 1007), new StringCode("IMG", 1008), new StringCode("PARAM", 1009), new StringCode("A", 1010), new StringCode("/A", 1011), new StringCode("ADDRESS", 1012), new StringCode("/ADDRESS", 1013), new StringCode("APPLET", 1014), new StringCode("/APPLET", 1015), new StringCode("AREA", 1016), new StringCode("/AREA", 1017), new StringCode("B", 1018), new StringCode("/B", 1019), new StringCode("BIG", 1020), new StringCode("/BIG", 1021), new StringCode("BLOCKQUOTE", 1022), new StringCode("/BLOCKQUOTE", 1023), new StringCode("BODY", 1024), new StringCode("/BODY", 1025), new StringCode("CAPTION", 1119), new StringCode("/CAPTION", 1120), new StringCode("CENTER", 1026), new StringCode("/CENTER", 1027), new StringCode("CITE", 1028), new StringCode("/CITE", 1029), new StringCode("CODE", 1030), new StringCode("/CODE", 1031), new StringCode("DIR", 1032), new StringCode("/DIR", 1033), new StringCode("DIV", 1034), new StringCode("/DIV", 1035), new StringCode("DL", 1036), new StringCode("/DL", 1037), new StringCode("EM", 1038), new StringCode("/EM", 1039), new StringCode("FONT", 1040), new StringCode("/FONT", 1041), new StringCode("FORM", 1042), new StringCode("/FORM", 1043), new StringCode("FRAMESET", 1044), new StringCode("/FRAMESET", 1045), new StringCode("H1", 1046), new StringCode("/H1", 1047), new StringCode("H2", 1048), new StringCode("/H2", 1049), new StringCode("H3", 1050), new StringCode("/H3", 1051), new StringCode("H4", 1052), new StringCode("/H4", 1053), new StringCode("H5", 1054), new StringCode("/H5", 1055), new StringCode("H6", 1056), new StringCode("/H6", 1057), new StringCode("I", 1058), new StringCode("/I", 1059), new StringCode("KBD", 1060), new StringCode("/KBD", 1061), new StringCode("LI", 1062), new StringCode("/LI", 1063), new StringCode("MAP", 1064), new StringCode("/MAP", 1065), new StringCode("MATH", 1121), new StringCode("/MATH", 1122), new StringCode("MENU", 1066), new StringCode("/MENU", 1067), new StringCode("META", 1116), new StringCode("NOBR", 1117), new StringCode("/NOBR", 1118), new StringCode("OPTION", 1068), new StringCode("/OPTION", 1069), new StringCode("OL", 1070), new StringCode("/OL", 1071), new StringCode("P", 1072), new StringCode("/P", 1073), new StringCode("PRE", 1074), new StringCode("/PRE", 1075), new StringCode("S", 1076), new StringCode("/S", 1077), new StringCode("SAMP", 1078), new StringCode("/SAMP", 1079), new StringCode("SCRIPT", 1080), new StringCode("/SCRIPT", 1081), new StringCode("SELECT", 1082), new StringCode("/SELECT", 1083), new StringCode("SMALL", 1084), new StringCode("/SMALL", 1085), new StringCode("STRIKE", 1086), new StringCode("/STRIKE", 1087), new StringCode("STRONG", 1088), new StringCode("/STRONG", 1089), new StringCode("STYLE", 1090), new StringCode("/STYLE", 1091), new StringCode("SUB", 1092), new StringCode("/SUB", 1093), new StringCode("SUP", 1094), new StringCode("/SUP", 1095), new StringCode("TABLE", 1096), new StringCode("/TABLE", 1097), new StringCode("TEXTAREA", 1098), new StringCode("/TEXTAREA", 1099), new StringCode("TD", 1100), new StringCode("/TD", 1101), new StringCode("TITLE", 1102), new StringCode("/TITLE", 1103), new StringCode("TR", 1104), new StringCode("/TR", 1105), new StringCode("TH", 1106), new StringCode("/TH", 1107), new StringCode("TT", 1108), new StringCode("/TT", 1109), new StringCode("U", 1110), new StringCode("/U", 1111), new StringCode("UL", 1112), new StringCode("/UL", 1113), new StringCode("VAR", 1114), new StringCode("/VAR", 1115), new StringCode("NULLTAG", 0) };
  /**
   * Keyed by tag name. When a lookup yields no Integer, handleTag skips every handler and only
   * appends the tag to pendingText if text is being gathered.
   */
  private static Hashtable TAG_TABLE = new Hashtable();
  private FrameInfo frame;
  private DocContainer doc;
  private Lex lex;
  private Thread thread;
  /**
   * Set when whitespace came before a tag and cleared after the next text token. For "a <B>b", the
   * word b carries no leading space of its own but still gets one through this flag.
   */
  private boolean pendingSpace = false;
  /**
   * Set only by halt. It ends the run loop, which then closes the Lex reader.
   */
  private boolean stopped = false;
  /**
   * Holds the current block state that handleTag and addText read: alignment, depth and indent
   * level, link, noWrap and shift. TABLE saves it on blockStack; cells, rows and captions replace
   * it with a fresh instance.
   */
  private BlockControl bc;
  /**
   * Holds the current text style, color, underline and strike. It is copied into every word, rule,
   * list item and line break created while it is in force.
   */
  private TextControl tc;
  private Stack blockStack;
  /**
   * Style start tags push the previous tc here and their end tags pop it. Every pop is guarded by
   * an empty check, so a stray end tag leaves the style unchanged.
   */
  private Stack textStack;
  private Color background;
  private Color textColor;
  private Color linkColor;
  private boolean underlineLinks;
  /**
   * 2 unpacks as size 2, no font-style bits and no fixed-width flag. Tables reset their text style
   * to it.
   */
  private int defaultStyle;
  /**
   * NAME values of anchors wait here until the next word or image takes one with pop.
   */
  private Queue anchors;
  /**
   * form, select, textArea and applet are non-null only between the matching start and end tags.
   * Their handlers, and the early returns after them, depend on that.
   */
  private FormInfo form;
  private BoxSelect select;
  private BoxTextArea textArea;
  private BoxApplet applet;
  /**
   * Passed to BoxApplet.getOrCreate and incremented after each applet, so every applet on the page
   * gets its own index.
   */
  private int appletCount;
  /**
   * Starts as "_self" and is replaced by BASE TARGET. It is the default target for links, forms
   * and map areas that name none.
   */
  private String targetFrame;
  /**
   * One ListInfo per indent level, indexed by bc.indentLevel. Depth is capped at length - 1 (99),
   * so the index stays in range.
   */
  private ListInfo[] listInfos;
  private ImageMap imageMap;
  private boolean inFrameset;
  private boolean inStyle;
  private boolean inScript;
  private boolean inMath;
  /**
   * While false, text tokens are dropped. This happens in framesets, scripts and styles, inside an
   * applet, and inside a SELECT before its first OPTION.
   */
  private boolean collectText;
  private boolean inTitle;
  /**
   * Once true, setEncoding returns at once. That happens when a charset was taken from the content
   * type or from a META tag.
   */
  private boolean encodingFixed;
  /**
   * Name of the charset in use, or "" when the platform default was used. A META-driven retry uses
   * it as its fallback.
   */
  private String encoding = "";
  private LexCacheCell cache;
  /**
   * -1 while parseStream is setting up, then the length passed in. run reports it as the progress
   * total.
   */
  private int contentLength = -1;
  private BrowserURLLoader bl;
  /**
   * Monitor that run waits on and that parseStream notifies. It is used only for the wake-up, not
   * to guard parser state.
   */
  private Object lock;
  /**
   * Volatile because it is written by parseStream, clearInputReady and halt, possibly on other
   * threads, and read by the parser thread.
   */
  private volatile boolean inputReady;
  /**
   * Counts tokens between progress reports.
   */
  private int yieldCount;
  /**
   * Non-null means text is gathered here instead of being laid out. This covers the title, math,
   * option text and textarea content; "" starts gathering and null stops it.
   */
  private String pendingText;

  /**
   * Switches Lex between literal text and HTML. Plain mode keeps whitespace, passes markup through
   * as text and pushes a fixed-width style; leaving plain mode turns both Lex settings off and
   * pops the style.
   */
  private synchronized void setPlainText(boolean plain)
  {
    if (plain)
    {
      this.lex.setPre(true);
      this.lex.setIgnoreMarkup(true);
      this.textStack.push(this.tc);
      TextControl previous = this.tc;
      int style = this.tc.getStyle();
      // The formula sets the fixed-width flag and keeps the font bits and size. Style 2 gives (0 +
      // 4) * 7 + 2 = 30; a style that is already fixed, such as 30, maps to itself, because style
      // / 7 % 4 drops the fixed bit.
      this.tc = new TextControl(previous, (style / 7 % 4 + 4) * 7 + style % 7);
    }
    else
    {
      this.lex.setPre(false);
      this.lex.setIgnoreMarkup(false);
      // With nothing pushed, tc stays as it is instead of the pop throwing EmptyStackException.
      if (!this.textStack.empty())
        this.tc = ((TextControl)this.textStack.pop());
    }
  }

  /**
   * Sets every default and starts the parser thread at once. The thread only waits until
   * parseStream raises inputReady, so the object can exist before any input is attached.
   */
  Parser(FrameInfo frameInfo, DocContainer docContainer)
  {
    this.lock = new Object();
    this.inputReady = false;
    this.frame = frameInfo;
    this.doc = docContainer;
    this.lex = new Lex();
    this.defaultStyle = 2;
    // All 100 levels are created up front, so listInfos[level] is never null for any clamped
    // level.
    this.listInfos = new ListInfo[100];
    for (int i = 0; i < 100; ++i)
      this.listInfos[i] = new ListInfo();
    this.background = Document.getDefaultBackground();
    // The default background goes to the container now, so a page whose BODY has no BGCOLOR still
    // has one.
    docContainer.setBackground(this.background);
    this.textColor = Color.black;
    this.linkColor = Color.blue;
    this.underlineLinks = true;
    this.targetFrame = "_self";
    this.anchors = new Queue();
    this.appletCount = 0;
    this.applet = null;
    this.select = null;
    this.textArea = null;
    this.form = null;
    this.inFrameset = false;
    this.inStyle = false;
    this.inScript = false;
    this.inMath = false;
    this.inTitle = false;
    this.collectText = true;
    this.encodingFixed = false;
    this.bc = new BlockControl();
    this.blockStack = new Stack();
    this.tc = new TextControl(this.defaultStyle, this.textColor, false, false);
    this.textStack = new Stack();
    this.thread = new Thread(this, "parser");
    // Priority 4 is one below Thread.NORM_PRIORITY. Together with the yield after each token, this
    // keeps parsing from starving other threads.
    this.thread.setPriority(4);
    this.thread.start();
  }

  /**
   * Synchronized, so two encoding switches cannot set up Lex at the same time. It runs on the
   * caller's thread from load and on the parser thread when a META tag changes the charset.
   */
  synchronized void parseStream(Reader reader, String contentType, LexCacheCell cell, int length, String encodingName)
    throws IOException
  {
    this.cache = cell;
    // The total goes back to -1 until Lex is set up, so progress reported during setup has no
    // stale length.
    this.contentLength = -1;
    try
    {
      this.lex.init(reader, this.cache, encodingName);
      // A null content type counts as HTML. "text/plain" selects plain mode, while "TEXT/HTML;
      // charset=x" lowercases to a text/html prefix and stays HTML.
      if ((contentType != null) && (!contentType.toLowerCase().startsWith("text/html")))
        setPlainText(true);
      else
        setPlainText(false);
      this.contentLength = length;
      // Set last, so the parser thread reads no token before the mode and style are set.
      this.inputReady = true;
    }
    catch (IOException e)
    {
      IOException rethrown = new IOException(e.getMessage());
      rethrown.fillInStackTrace();
      // Callers such as setEncoding receive it as a plain IOException carrying only the message. The throw
      // keyword only satisfies flow analysis, since throwUnchecked never returns.
      throw Parser.<RuntimeException>throwUnchecked(rethrown);
    }
    finally
    {
      // Notifying in finally wakes run's wait even when lex.init fails, instead of leaving it to
      // the 100 ms timeout.
      synchronized (this.lock)
      {
        this.lock.notifyAll();
      }
    }
  }

  /**
   * Entry point for a new document. It stores the loader and cache that setEncoding needs; without
   * a loader, setEncoding, and so parsing, does nothing.
   */
  void load(BrowserURLLoader loader, String contentType, LexCacheCell cell)
    throws IOException
  {
    this.bl = loader;
    this.cache = cell;
    // fromMeta false lets the content type's charset, then the frame's encoding, decide.
    setEncoding(contentType, false);
  }

  /**
   * Opens the loader's stream with the first charset that works, out of at most two candidates,
   * and falls back to the platform default. It then starts parsing through parseStream, which
   * re-initializes Lex, so a META call makes parsing continue from the start of the restarted
   * stream.
   */
  private void setEncoding(String contentType, boolean fromMeta)
    throws IOException
  {
    if ((this.encodingFixed) || (this.bl == null))
      return;
    // A META charset is only found after parsing has begun, so the cache and loader are reset with
    // reset and restart before the stream is reopened.
    if (fromMeta)
    {
      if (this.cache != null)
        this.cache.reset();
      this.bl.restart();
    }
    // Semicolons become spaces so the content type reads as a tag whose charset can be found with
    // getParam.
    Tag contentTag = new Tag(contentType.replace(';', ' '));
    String[] candidates = new String[2];
    candidates[0] = contentTag.getParam("charset");
    // On first load the second choice is the frame's encoding. For a META it is the encoding
    // already in use, so an unusable META charset falls back to what was working.
    if (!fromMeta)
      candidates[1] = this.frame.getEncoding();
    else
    {
      // Fixed before the attempt, so a META met again in the re-read stream returns at the first
      // check instead of restarting once more.
      this.encodingFixed = true;
      candidates[1] = this.encoding;
    }
    InputStream inputStream = this.bl.getInputStream();
    Reader reader = null;
    for (int i = 0; (i < 2) && (reader == null); ++i)
    {
      // Null names and names of one character or less are skipped without touching the stream.
      if ((candidates[i] == null) || (candidates[i].length() <= 1))
        continue;
      try
      {
        reader = new BufferedReader(new InputStreamReader(inputStream, candidates[i]));
        // BufferedReader supports mark, so one character is always decoded here and pushed back.
        // Decoding problems then appear inside this try and not later during parsing.
        if (reader.markSupported())
        {
          reader.mark(1);
          reader.read();
          reader.reset();
        }
        this.encoding = candidates[i];
        // Only a charset named by the content or META value fixes the encoding. A successful
        // fallback candidate on first load leaves it open, so a later META can still switch.
        if (i == 0)
          this.encodingFixed = true;
      }
      catch (Exception e)
      {
        // An unknown charset name throws from the InputStreamReader constructor, and the probe may
        // already have read bytes, so the loader is restarted and a fresh stream fetched before
        // the next candidate.
        reader = null;
        this.bl.restart();
        inputStream = this.bl.getInputStream();
      }
    }
    if (reader == null)
    {
      // Neither candidate worked, so the platform default charset is used and encoding becomes ""
      // to mark that none was chosen.
      reader = new BufferedReader(new InputStreamReader(inputStream));
      this.encoding = "";
    }
    // The connection's content length becomes the progress total.
    parseStream(reader, contentType, this.cache, this.bl.getConnection().getContentLength(), this.encoding);
  }

  /**
   * Makes processNextToken return false at its next call. run then treats this like end of input
   * and reports the document as loaded.
   */
  void clearInputReady()
  {
    this.inputReady = false;
  }

  /**
   * Permanent stop. run sees stopped after the current token or within one 100 ms wait slice, then
   * closes the reader. Progress -1, -1 is sent to the frame and the thread reference is dropped.
   */
  void halt()
  {
    this.stopped = true;
    this.inputReady = false;
    this.frame.showProgress(-1, -1);
    this.thread = null;
  }

  /**
   * Outer loop runs once per input stream. It waits for inputReady, drains tokens while reporting
   * progress, then marks the document loaded and waits again, until halt sets stopped.
   */
  public void run()
  {
    while (!this.stopped)
    {
      synchronized (this.lock)
      {
        // Timed waits let a stop from halt, which does not notify, be noticed within 100 ms.
        while (!((this.inputReady) || (this.stopped)))
          try
          {
            this.lock.wait(100L);
          }
          catch (InterruptedException e)
          {
          }
      }
      while ((processNextToken()) && (!this.stopped))
      {
        ++this.yieldCount;
        // The count resets only when it exceeds 200, so progress is reported every 201 tokens,
        // using Lex's position against contentLength.
        if (this.yieldCount > 200)
        {
          this.yieldCount = 0;
          this.frame.showProgress(this.lex.getPosition(), this.contentLength);
        }
        Thread.yield();
      }
      // At end of input the container is told through setLoaded and progress is reported as position
      // over position. The loop then waits for the next parseStream.
      if (!this.stopped)
      {
        this.doc.setLoaded(true, true);
        this.frame.showProgress(this.lex.getPosition(), this.lex.getPosition());
      }
      else
      {
        this.lex.closeReader();
      }
    }
  }

  /**
   * Handles one token and returns whether to keep going. Negative types end the input and clear
   * inputReady, type 3 is a tag and type 2 is text; any other type is consumed and ignored but
   * still returns true.
   */
  private boolean processNextToken()
  {
    if (!this.inputReady)
      return false;
    int type = this.lex.nextToken();
    if (type < 0)
    {
      this.inputReady = false;
      return false;
    }
    String token = this.lex.getText();
    if (type == 3)
    {
      // OR-ing keeps whitespace seen before any tag in a run of tags until the next text token
      // uses it.
      this.pendingSpace |= this.lex.hasLeadingSpace();
      handleTag(new Tag(token));
    }
    else if (type == 2)
    {
      if (this.collectText)
        addText(token);
      // Cleared even when the text was dropped, so the space never carries past a text token.
      this.pendingSpace = false;
    }
    return true;
  }

  /*
   * Text styles are packed into one int: size is style % 7, font style
   * bits are style / 7 % 4 and the fixed-width flag is style / 28 % 2.
   */
  private void handleTag(Tag tag)
  {
    // Gates run in order and each may return early: META, title and frameset handling, then
    // returns while in a frameset, script, style, math block or applet, then form controls, then
    // the layout switch. Each closing tag is handled before its own gate's return, so it can end
    // the state.
    String name = tag.getValue();
    Object code = TAG_TABLE.get(name);
    if (code instanceof Integer)
    {
      int id = ((Integer)code).intValue();
      if (id == 1116)
      {
        String httpEquiv = tag.getParam("HTTP-EQUIV");
        String content = tag.getParam("CONTENT");
        // Only an HTTP-EQUIV of content-type matters. A failure is printed and parsing goes on
        // with whatever reader Lex already holds.
        if ((httpEquiv != null) && (content != null) && (httpEquiv.equalsIgnoreCase("content-type")))
          try
          {
            setEncoding(content, true);
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
        // META never reaches the later handlers.
        return;
      }
      if (id == 1102)
      {
        // pendingText "" makes addText gather the title words, and </TITLE> sends them to the
        // frame.
        this.inTitle = true;
        this.pendingText = "";
      }
      else if (id == 1103)
      {
        if ((this.inTitle) && (this.pendingText != null))
        {
          this.frame.setDocumentTitle(this.pendingText);
          this.pendingText = null;
        }
        this.inTitle = false;
      }
      else if ((id == 1044) && (this.doc.getLastAdded() == null))
      {
        this.inFrameset = true;
        // From here on, every later tag stops after the frame checks below and all text is
        // dropped.
        this.collectText = false;
        String cols = tag.getParam("COLS");
        String rows = tag.getParam("ROWS");
        // A missing COLS or ROWS becomes one track of 100 with type 1. If both are missing,
        // startFrameset is not called.
        if ((cols != null) || (rows != null))
        {
          int[] colSizes;
          int[] colTypes;
          if (cols != null)
          {
            CoordsList colList = new CoordsList(cols);
            colSizes = colList.getValues();
            colTypes = colList.getKinds();
          }
          else
          {
            colSizes = new int[1];
            colTypes = new int[1];
            colSizes[0] = 100;
            colTypes[0] = 1;
          }
          int[] rowSizes;
          int[] rowTypes;
          if (rows != null)
          {
            CoordsList rowList = new CoordsList(rows);
            rowSizes = rowList.getValues();
            rowTypes = rowList.getKinds();
          }
          else
          {
            rowSizes = new int[1];
            rowTypes = new int[1];
            rowSizes[0] = 100;
            rowTypes[0] = 1;
          }
          this.frame.startFrameset(colSizes, colTypes, rowSizes, rowTypes);
        }
      }
      else if ((id == 1045) && (this.inFrameset))
      {
        this.frame.endFrameset();
      }
      else if ((id == 1005) && (this.inFrameset))
      {
        String src = tag.getParam("SRC");
        String frameName = tag.getParam("NAME");
        // Margins are passed as getNumberParam returns them.
        int marginWidth = tag.getNumberParam("MARGINWIDTH");
        int marginHeight = tag.getNumberParam("MARGINHEIGHT");
        // 0 when SCROLLING is absent or unrecognized, 1 for YES, 2 for NO.
        int scrolling = 0;
        String scrollingValue = tag.getParam("SCROLLING", true);
        if (scrollingValue != null)
          if (scrollingValue.equals("YES"))
            scrolling = 1;
          else if (scrollingValue.equals("NO"))
            scrolling = 2;
        // A FRAME without SRC adds nothing.
        if (src != null)
          this.frame.addFrame(src, frameName, marginWidth, marginHeight, scrolling);
      }
      if (this.inFrameset)
        return;
      // SCRIPT and STYLE drop their content by turning collectText off until their end tag turns
      // it back on.
      if (id == 1080)
      {
        this.inScript = true;
        this.collectText = false;
      }
      else if (id == 1081)
      {
        this.inScript = false;
        this.collectText = true;
      }
      if (this.inScript)
        return;
      if (id == 1090)
      {
        this.inStyle = true;
        this.collectText = false;
      }
      else if (id == 1091)
      {
        this.inStyle = false;
        this.collectText = true;
      }
      if (this.inStyle)
        return;
      // The MATH body gathers in pendingText with lex.setDecodeRefs off and becomes one BoxMath at </MATH>.
      if (id == 1121)
      {
        this.inMath = true;
        this.pendingText = "";
        this.lex.setDecodeRefs(false);
      }
      else if (id == 1122)
      {
        if ((this.inMath) && (this.pendingText != null))
        {
          Box mathBox = new BoxMath(this.doc, this.tc.getStyle(), this.pendingText);
          mathBox.setBreakBefore(!this.bc.noWrap);
          mathBox.setColor(this.background);
          this.doc.addBox(mathBox);
        }
        this.inMath = false;
        this.pendingText = null;
        this.lex.setDecodeRefs(true);
      }
      if (this.inMath)
        return;
      // An APPLET needs CODE to be created. Until </APPLET>, PARAM is the only tag that has any
      // effect.
      if (id == 1014)
      {
        String codebase = tag.getParam("CODEBASE");
        String appletCode = tag.getParam("CODE");
        String widthValue = tag.getParam("WIDTH");
        int width = tag.getNumberParam("WIDTH");
        // If getNumberParam yields 50 for WIDTH="50%", width becomes -50; negative here marks a
        // percentage. A missing or non-positive value becomes 0. HEIGHT is handled the same way.
        if ((width > 0) && (widthValue != null))
        {
          if (widthValue.indexOf("%") != -1)
            width = -width;
        }
        else
        {
          width = 0;
        }
        String heightValue = tag.getParam("HEIGHT");
        int height = tag.getNumberParam("HEIGHT");
        if ((height > 0) && (heightValue != null))
        {
          if (heightValue.indexOf("%") != -1)
            height = -height;
        }
        else
        {
          height = 0;
        }
        if (appletCode != null)
        {
          this.applet = BoxApplet.getOrCreate(this.doc, this.frame, appletCode, codebase, width, height, this.appletCount);
          ++this.appletCount;
          this.applet.setBreakBefore(!this.bc.noWrap);
          this.doc.addBox(this.applet);
          // WIDTH and HEIGHT are passed as the computed numbers, so a percentage appears as a
          // negative string such as "-50".
          this.applet.setParam("WIDTH", Integer.toString(width));
          this.applet.setParam("HEIGHT", Integer.toString(height));
          this.applet.setTargetFrame(this.targetFrame);
          int hspace = tag.getNumberParam("HSPACE");
          if (hspace > 0)
            this.applet.setMarginX(hspace);
          int vspace = tag.getNumberParam("VSPACE");
          if (vspace > 0)
            this.applet.setMarginY(vspace);
          String alignValue = tag.getParam("ALIGN", true);
          if (alignValue != null)
            if (alignValue.equals("LEFT"))
              this.applet.setAlignment(1);
            else if (alignValue.equals("CENTER"))
              this.applet.setAlignment(2);
            else if (alignValue.equals("RIGHT"))
              this.applet.setAlignment(3);
          String archive = tag.getParam("ARCHIVE");
          if (archive != null)
          {
            String[] archives = splitArchive(archive);
            this.applet.setArgs(archives);
          }
          // Fallback content inside the applet is dropped until </APPLET>.
          this.collectText = false;
        }
      }
      else if ((id == 1009) && (this.applet != null))
      {
        // Both NAME and VALUE must be present; both are run through Lex.decodeString before being
        // stored.
        String paramName = tag.getParam("NAME");
        String paramValue = tag.getParam("VALUE");
        if ((paramName != null) && (paramValue != null))
        {
          String decodedName = Lex.decodeString(paramName);
          String decodedValue = Lex.decodeString(paramValue);
          this.applet.setParam(decodedName, decodedValue);
        }
      }
      else if ((id == 1015) && (this.applet != null))
      {
        // The applet gets the style in force at its end tag, and init runs only after every PARAM
        // has been set.
        this.applet.setFontIdx(this.tc.getStyle());
        this.applet.init();
        this.applet = null;
        this.collectText = true;
      }
      // Every other tag inside an applet is ignored.
      if (this.applet != null)
        return;
      if (id == 1042)
      {
        // Without TARGET the form uses targetFrame, and without ACTION it uses the document base.
        // A new FORM replaces any open one.
        String action = tag.getParam("ACTION");
        String method = tag.getParam("METHOD");
        String target = tag.getParam("TARGET");
        if (target == null)
          target = this.targetFrame;
        if (action == null)
          action = this.doc.getDocumentBase().toString();
        this.form = new FormInfo(this.frame, action, method, target);
      }
      else if ((id == 1007) && (this.form != null))
      {
        String inputType = tag.getParam("TYPE", true);
        // A missing TYPE makes a text field. So does any type not matched below.
        if (inputType == null)
          inputType = "TEXT";
        String inputName = tag.getParam("NAME");
        String inputValue = tag.getParam("VALUE");
        int size = tag.getNumberParam("SIZE");
        int maxLength = tag.getNumberParam("MAXLENGTH");
        boolean checked = tag.hasParam("CHECKED");
        String decodedName = Lex.decodeString(inputName);
        String decodedValue = Lex.decodeString(inputValue);
        Box inputBox = null;
        if (inputType.equals("PASSWORD"))
        {
          inputBox = new BoxInputPassword(this.doc, this.form, decodedName, decodedValue, size, maxLength);
        }
        else if ((inputType.equals("SUBMIT")) || (inputType.equals("BUTTON")))
        {
          // SUBMIT and BUTTON both make a submit box, labelled "Submit Query" when there is no
          // VALUE.
          if (decodedValue == null)
            decodedValue = "Submit Query";
          inputBox = new BoxInputSubmit(this.doc, this.form, decodedName, decodedValue);
        }
        else if (inputType.equals("IMAGE"))
        {
          String src = tag.getParam("SRC");
          if (src != null)
          {
            int width = tag.getNumberParam("WIDTH");
            int height = tag.getNumberParam("HEIGHT");
            inputBox = new BoxInputImage(this.doc, this.form, decodedName, decodedValue, src, width, height);
          }
        }
        else if (inputType.equals("RESET"))
        {
          if (decodedValue == null)
            decodedValue = "Reset";
          inputBox = new BoxInputReset(this.doc, this.form, decodedName, decodedValue);
        }
        else if (inputType.equals("CHECKBOX"))
        {
          inputBox = new BoxInputCheckbox(this.doc, this.form, decodedName, decodedValue, checked);
        }
        else if (inputType.equals("RADIO"))
        {
          inputBox = new BoxInputRadio(this.doc, this.form, decodedName, decodedValue, checked);
        }
        else if (inputType.equals("HIDDEN"))
        {
          // HIDDEN adds only a form entry and no box, so inputBox stays null.
          FormInputHidden hidden = new FormInputHidden(this.form, decodedName, decodedValue);
          this.form.addEntry(hidden);
        }
        else
        {
          inputBox = new BoxInputText(this.doc, this.form, decodedName, decodedValue, size, maxLength);
        }
        // An IMAGE without SRC also leaves inputBox null and adds nothing.
        if (inputBox != null)
        {
          inputBox.setBreakBefore(!this.bc.noWrap);
          this.doc.addBox(inputBox);
          this.form.addEntry((FormEntry)inputBox);
        }
      }
      else if ((id == 1082) && (this.form != null))
      {
        // The entry joins the form now, but the box is added to the document only at </SELECT>,
        // after all options are in.
        String selectName = tag.getParam("NAME");
        int size = tag.getNumberParam("SIZE");
        boolean multiple = tag.hasParam("MULTIPLE");
        String decodedName = Lex.decodeString(selectName);
        this.select = new BoxSelect(this.doc, this.form, decodedName, size, multiple);
        this.select.setBreakBefore(!this.bc.noWrap);
        this.form.addEntry(this.select);
        this.collectText = false;
      }
      else if ((id == 1068) && (this.select != null))
      {
        // Each OPTION first hands the text gathered since the previous OPTION to setOptionText, then
        // adds its own value; the first one hands over "". The last option's text is handed over at
        // </SELECT>.
        if (!this.collectText)
        {
          this.collectText = true;
          this.pendingText = "";
        }
        this.select.setOptionText(this.pendingText);
        String optionValue = Lex.decodeString(tag.getParam("VALUE"));
        this.select.addOption(optionValue, tag.hasParam("SELECTED"));
        this.pendingText = "";
      }
      else if ((id == 1083) && (this.select != null))
      {
        // Hands over the text of the last option before the options are closed.
        this.select.setOptionText(this.pendingText);
        this.select.endOptions();
        this.doc.addBox(this.select);
        this.select = null;
        this.pendingText = null;
        this.collectText = true;
      }
      else if ((id == 1098) && (this.form != null))
      {
        // The box is placed at once and the form entry registered; the gathered content is filled
        // in at </TEXTAREA>. NAME is passed as given, without decodeString.
        String areaName = tag.getParam("NAME");
        int cols = tag.getNumberParam("COLS");
        int rows = tag.getNumberParam("ROWS");
        this.textArea = new BoxTextArea(this.doc, this.form, areaName, rows, cols);
        this.textArea.setBreakBefore(!this.bc.noWrap);
        this.doc.addBox(this.textArea);
        this.form.addEntry(this.textArea);
        this.pendingText = "";
        this.collectText = true;
      }
      else if ((id == 1099) && (this.form != null))
      {
        if ((this.textArea != null) && (this.pendingText != null))
          this.textArea.setText(this.pendingText);
        this.textArea = null;
        this.pendingText = null;
      }
      else if (id == 1043)
      {
        // </FORM> clears every form state, even when no form was open.
        this.form = null;
        this.select = null;
        this.textArea = null;
        this.pendingText = null;
        this.collectText = true;
      }
      // Inside a SELECT or TEXTAREA, tags are ignored for layout.
      if ((this.select != null) || (this.textArea != null))
        return;
      switch (id)
      {
      case 1001:
      {
        // A malformed HREF is ignored and the old base kept. TARGET applies to links, forms and
        // areas that come later.
        String href = tag.getParam("HREF");
        if (href != null)
          try
          {
            this.frame.setDocumentBaseString(href);
          }
          catch (MalformedURLException e)
          {
          }
        String target = tag.getParam("TARGET");
        if (target != null)
          this.targetFrame = target;
        break;
      }
      case 1002:
      {
        // CLEAR ALL or BOTH, LEFT and RIGHT map to the codes 8, 6 and 7, which go to addLineBreak
        // as its align argument; no CLEAR gives 0.
        int clear = 0;
        String clearValue = tag.getParam("CLEAR", true);
        if (clearValue != null)
          if ((clearValue.equals("ALL")) || (clearValue.equals("BOTH")))
            clear = 8;
          else if (clearValue.equals("LEFT"))
            clear = 6;
          else if (clearValue.equals("RIGHT"))
            clear = 7;
        addLineBreak(1, clear);
        break;
      }
      case 1003:
        // DD indents one level past depth without changing depth, and DT returns to depth, so each
        // pair steps in and out.
        setIndent(this.bc.depth + 1);
        break;
      case 1004:
        setIndent(this.bc.depth);
        break;
      case 1006:
      {
        int width = 0;
        boolean noShade = false;
        // The paragraphAlign value is replaced by blockAlign when ALIGN is absent; any ALIGN other
        // than CENTER or RIGHT gives 1.
        int align = this.bc.paragraphAlign;
        String alignValue = tag.getParam("ALIGN", true);
        if (alignValue != null)
        {
          if (alignValue.equals("CENTER"))
            align = 2;
          else if (alignValue.equals("RIGHT"))
            align = 3;
          else
            align = 1;
        }
        else
        {
          align = this.bc.blockAlign;
        }
        String widthValue = tag.getParam("WIDTH");
        if (widthValue != null)
        {
          // As with applets, a percentage width is stored negated, while no WIDTH leaves 0.
          width = tag.getNumberParam("WIDTH");
          if (widthValue.indexOf("%") != -1)
            width = -width;
        }
        int size = tag.getNumberParam("SIZE");
        // A missing or non-positive SIZE becomes 3.
        if (size <= 0)
          size = 3;
        if (tag.hasParam("NOSHADE"))
          noShade = true;
        Box rule = new BoxHorRule(this.doc, width, size, noShade, this.tc.getStyle());
        rule.setColor(this.background);
        rule.setAlignment(align);
        this.doc.addBox(rule);
        // A rule always ends its line with a type 1 break using the block alignment.
        addLineBreak(1, this.bc.blockAlign);
        break;
      }
      case 1008:
      {
        String src = tag.getParam("SRC");
        if (src != null)
        {
          int width = tag.getNumberParam("WIDTH");
          int height = tag.getNumberParam("HEIGHT");
          BoxImage image = new BoxImage(this.doc, src, width, height);
          image.setBreakBefore(!this.bc.noWrap);
          image.setColor(this.background);
          String useMap = tag.getParam("USEMAP");
          // With USEMAP the image uses the client-side map, and the enclosing link and ISMAP are
          // not applied.
          if (useMap != null)
          {
            image.setClientMap(useMap);
          }
          else
          {
            if (this.bc.link != null)
            {
              image.setLink(this.bc.link, this.bc.linkTargetFrame);
              image.setColor(this.linkColor);
            }
            image.setServerMap(tag.hasParam("ISMAP"));
          }
          // A pending NAME anchor attaches to the image, as it would to a word.
          if (!this.anchors.isEmpty())
            image.setAnchor((String)this.anchors.pop());
          // LEFT and RIGHT go through setAlignment(4 or 5), while TOP/TEXTTOP and MIDDLE/ABSMIDDLE
          // go through setAlign. Other values change nothing.
          String alignValue = tag.getParam("ALIGN", true);
          if (alignValue != null)
            if (alignValue.equals("LEFT"))
              image.setAlignment(4);
            else if (alignValue.equals("RIGHT"))
              image.setAlignment(5);
            else if ((alignValue.equals("TOP")) || (alignValue.equals("TEXTTOP")))
              image.setAlign(2);
            else if ((alignValue.equals("MIDDLE")) || (alignValue.equals("ABSMIDDLE")))
              image.setAlign(1);
          int hspace = tag.getNumberParam("HSPACE");
          if (hspace > 0)
            image.setOffsetX(hspace);
          int vspace = tag.getNumberParam("VSPACE");
          if (vspace > 0)
            image.setOffsetY(vspace);
          this.doc.addBox(image);
        }
        break;
      }
      case 1010:
        // If a link is still open, the style its A pushed is popped first. Unclosed anchors
        // therefore do not build up on the stack, and the new link style is based on normal text.
        if ((this.bc.link != null) && (!this.textStack.empty()))
          this.tc = ((TextControl)this.textStack.pop());
        // Every A pushes, including NAME-only anchors, so that </A> has something to pop.
        this.textStack.push(this.tc);
        if (tag.hasParam("HREF"))
        {
          this.bc.link = tag.getParam("HREF");
          this.bc.linkTargetFrame = tag.getParam("TARGET");
          if (this.bc.linkTargetFrame == null)
            this.bc.linkTargetFrame = this.targetFrame;
          // The link style keeps size and strike and takes linkColor and underlineLinks.
          this.tc = new TextControl(this.tc.getStyle(), this.linkColor, this.underlineLinks, this.tc.isStrike());
        }
        if (tag.hasParam("NAME"))
          this.anchors.push(tag.getParam("NAME"));
        break;
      case 1011:
        // </A> closes the link without checking whether one was open.
        this.bc.link = null;
        this.bc.linkTargetFrame = null;
        if (!this.textStack.empty())
          this.tc = ((TextControl)this.textStack.pop());
        break;
      case 1012:
      case 1028:
      case 1038:
      case 1058:
      case 1114:
      {
        this.textStack.push(this.tc);
        int style = this.tc.getStyle();
        int fontStyle = FontInfo.ITALIC | style / 7 % 4;
        this.tc = new TextControl(this.tc, (style / 28 % 2 * 4 + fontStyle) * 7 + style % 7);
        break;
      }
      case 1013:
      case 1029:
      case 1039:
      case 1059:
      case 1115:
        if (!this.textStack.empty())
          this.tc = ((TextControl)this.textStack.pop());
        break;
      case 1016:
      {
        // AREA has an effect only between MAP and </MAP>, and only when COORDS is present. A
        // missing SHAPE counts as RECT.
        if (this.imageMap == null)
          break;
        String shape = tag.getParam("SHAPE");
        if (shape == null)
          shape = "RECT";
        String href = tag.getParam("HREF");
        String target = tag.getParam("TARGET");
        if (target == null)
          target = this.targetFrame;
        String coords = tag.getParam("COORDS");
        if (coords == null)
          break;
        if ((shape.equalsIgnoreCase("RECT")) || (shape.equalsIgnoreCase("DEFAULT")))
        {
          CoordsList coordsList = new CoordsList(coords);
          // RECT needs four values and CIRCLE three; shorter lists add nothing. Values for which
          // getKind returns 1 are passed negated.
          if (coordsList.size() >= 4)
          {
            int x1 = coordsList.getValue(0);
            if (coordsList.getKind(0) == 1)
              x1 = -x1;
            int y1 = coordsList.getValue(1);
            if (coordsList.getKind(1) == 1)
              y1 = -y1;
            int x2 = coordsList.getValue(2);
            if (coordsList.getKind(2) == 1)
              x2 = -x2;
            int y2 = coordsList.getValue(3);
            if (coordsList.getKind(3) == 1)
              y2 = -y2;
            this.imageMap.addRect(x1, y1, x2, y2, href, target);
          }
        }
        else if (shape.equalsIgnoreCase("CIRCLE"))
        {
          CoordsList coordsList = new CoordsList(coords);
          if (coordsList.size() >= 3)
          {
            int x = coordsList.getValue(0);
            if (coordsList.getKind(0) == 1)
              x = -x;
            int y = coordsList.getValue(1);
            if (coordsList.getKind(1) == 1)
              y = -y;
            int r = coordsList.getValue(2);
            if (coordsList.getKind(2) == 1)
              r = -r;
            this.imageMap.addCircle(x, y, r, href, target);
          }
        }
        else if (shape.equalsIgnoreCase("POLY"))
        {
          // Vertices are read in pairs and a trailing odd value is ignored. For five values, k
          // takes 0 and 2, giving two vertices. Unlike RECT and CIRCLE, no value is negated.
          CoordsList coordsList = new CoordsList(coords);
          this.imageMap.startPolygon(href, target);
          for (int k = 0; k < coordsList.size() - 1; k += 2)
            this.imageMap.addVertex(coordsList.getValue(k), coordsList.getValue(k + 1));
          this.imageMap.endPolygon();
        }
        break;
      }
      case 1018:
      case 1088:
      {
        // B and STRONG OR FontInfo.BOLD into the font bits the same way as italics.
        this.textStack.push(this.tc);
        int style = this.tc.getStyle();
        int fontStyle = FontInfo.BOLD | style / 7 % 4;
        this.tc = new TextControl(this.tc, (style / 28 % 2 * 4 + fontStyle) * 7 + style % 7);
        break;
      }
      case 1019:
      case 1089:
        if (!this.textStack.empty())
          this.tc = ((TextControl)this.textStack.pop());
        break;
      case 1020:
      case 1084:
      {
        // The size steps by one within 0..6. At size 2, SMALL gives 1 and BIG gives 3; BIG at 6
        // stays 6.
        int size = this.tc.getStyle() % 7;
        if ((name.equals("SMALL")) && (size > 0))
          --size;
        else if ((name.equals("BIG")) && (size < 6))
          ++size;
        this.textStack.push(this.tc);
        int style = this.tc.getStyle();
        this.tc = new TextControl(this.tc, (style / 28 % 2 * 4 + style / 7 % 4) * 7 + size);
        break;
      }
      case 1021:
      case 1085:
        if (!this.textStack.empty())
          this.tc = ((TextControl)this.textStack.pop());
        break;
      // BLOCKQUOTE deepens depth, capped at 99, and </BLOCKQUOTE> lowers it, never below 0. Both
      // add a type 2 break first.
      case 1022:
        addLineBreak(2, 0);
        if (this.bc.depth < this.listInfos.length - 1)
          ++this.bc.depth;
        setIndent(this.bc.depth);
        break;
      case 1023:
        addLineBreak(2, 0);
        --this.bc.depth;
        if (this.bc.depth < 0)
          this.bc.depth = 0;
        setIndent(this.bc.depth);
        break;
      case 1024:
      {
        // BGCOLOR repaints the container and also becomes the color later given to rules, images,
        // tables and math boxes.
        Color bgColor = tag.getColorParam("BGCOLOR");
        if (bgColor != null)
        {
          this.doc.setBackground(bgColor);
          this.background = bgColor;
        }
        Color link = tag.getColorParam("LINK");
        // LINK affects only anchors opened after it.
        if (link != null)
          this.linkColor = link;
        Color text = tag.getColorParam("TEXT");
        if (text != null)
        {
          this.textColor = text;
          // TEXT replaces the current style without pushing it, keeping size, underline and
          // strike.
          this.tc = new TextControl(this.tc.getStyle(), this.textColor, this.tc.isUnderline(), this.tc.isStrike());
        }
        String backgroundImage = tag.getParam("BACKGROUND");
        if (backgroundImage != null)
          this.doc.loadBackgroundImage(backgroundImage);
        break;
      }
      case 1026:
        // </CENTER> sets blockAlign to 1, not to whatever was in force before CENTER.
        this.bc.blockAlign = 2;
        addLineBreak(1, this.bc.blockAlign);
        break;
      case 1027:
        this.bc.blockAlign = 1;
        addLineBreak(1, this.bc.blockAlign);
        break;
      case 1030:
      case 1060:
      case 1078:
      case 1108:
      {
        // CODE, KBD, SAMP and TT use the same fixed-width formula as PRE and plain text.
        this.textStack.push(this.tc);
        int style = this.tc.getStyle();
        this.tc = new TextControl(this.tc, (style / 7 % 4 + 4) * 7 + style % 7);
        break;
      }
      case 1031:
      case 1061:
      case 1079:
      case 1109:
        if (!this.textStack.empty())
          this.tc = ((TextControl)this.textStack.pop());
        break;
      case 1032:
      case 1066:
      case 1070:
      case 1112:
      {
        // A type 2 break is used when the current level holds no list (type below 0), and a type 1
        // break when the list is nested in another.
        if (this.listInfos[this.bc.indentLevel].getType() < 0)
          addLineBreak(2, 0);
        else
          addLineBreak(1, 0);
        if (this.bc.depth < this.listInfos.length - 1)
          ++this.bc.depth;
        // setIndent makes indentLevel equal to the new depth, so the listInfos entries set below
        // belong to the new list's level.
        setIndent(this.bc.depth);
        int subType;
        if (id == 1070)
        {
          this.listInfos[this.bc.indentLevel].setType(ListInfo.ORDERED);
          String typeValue = tag.getParam("TYPE");
          subType = ListInfo.OL_NUM;
          if (typeValue != null)
            if (typeValue.equals("A"))
              subType = ListInfo.OL_A;
            else if (typeValue.equals("a"))
              subType = ListInfo.OL_a;
            else if (typeValue.equals("I"))
              subType = ListInfo.OL_I;
            else if (typeValue.equals("i"))
              subType = ListInfo.OL_i;
          // A positive START resets the counter; otherwise the count stays as the ListInfo holds
          // it.
          int start = tag.getNumberParam("START");
          if (start > 0)
            this.listInfos[this.bc.indentLevel].setCount(start);
        }
        else
        {
          this.listInfos[this.bc.indentLevel].setType(ListInfo.UNORDERED);
          String typeValue = tag.getParam("TYPE", true);
          // Without TYPE, the bullet subtype follows nesting: a list at indentLevel 2 gets subtype
          // 1.
          subType = this.bc.indentLevel - 1;
          if (typeValue != null)
            if (typeValue.equals("DISC"))
              subType = ListInfo.UL_DISC;
            else if (typeValue.equals("CIRCLE"))
              subType = ListInfo.UL_CIRCLE;
            else if (typeValue.equals("SQUARE"))
              subType = ListInfo.UL_SQUARE;
        }
        this.listInfos[this.bc.indentLevel].setSubType(subType);
        break;
      }
      case 1033:
      case 1067:
      case 1071:
      case 1113:
        // The break type is chosen from the level being returned to, after depth is lowered.
        --this.bc.depth;
        if (this.bc.depth < 0)
          this.bc.depth = 0;
        if (this.listInfos[this.bc.depth].getType() < 0)
          addLineBreak(2, 0);
        else
          addLineBreak(1, 0);
        setIndent(this.bc.depth);
        break;
      case 1034:
      {
        // DIV sets the block alignment, where any value other than CENTER or RIGHT gives 1; </DIV>
        // resets it to 1.
        String alignValue = tag.getParam("ALIGN", true);
        if (alignValue != null)
          if (alignValue.equals("CENTER"))
            this.bc.blockAlign = 2;
          else if (alignValue.equals("RIGHT"))
            this.bc.blockAlign = 3;
          else
            this.bc.blockAlign = 1;
        addLineBreak(1, this.bc.blockAlign);
        break;
      }
      case 1035:
        this.bc.blockAlign = 1;
        addLineBreak(1, this.bc.blockAlign);
        break;
      case 1036:
        addLineBreak(2, 0);
        break;
      case 1037:
        addLineBreak(2, 0);
        // </DL> also moves the indent back to depth, undoing an indent left by a DD.
        setIndent(this.bc.depth);
        break;
      case 1040:
      {
        // FONT always pushes, even without SIZE or COLOR, so that </FONT> pops the matching style.
        Color color = tag.getColorParam("COLOR");
        int style = this.tc.getStyle();
        String sizeValue = tag.getParam("SIZE", true);
        if (sizeValue != null)
        {
          int size = style % 7;
          // With size 2: "+2" gives 4, "-3" gives -1 and clamps to 0, and "5" gives 4. The result
          // is clamped to 0..6.
          // An empty value, or a sign with no digit, keeps the size.
          char first = sizeValue.length() > 0 ? sizeValue.charAt(0) : '0';
          char digit = sizeValue.length() > 1 ? sizeValue.charAt(1) : '0';
          if (first == '+')
            size += digit - '0';
          else if (first == '-')
            size -= digit - '0';
          else if ((first >= '1') && (first <= '7'))
            size = first - '1';
          if (size > 6)
            size = 6;
          if (size < 0)
            size = 0;
          style = (style / 28 % 2 * 4 + style / 7 % 4) * 7 + size;
        }
        this.textStack.push(this.tc);
        // A COLOR builds a control from the style and that color, keeping underline and strike;
        // without COLOR only the style changes.
        if (color != null)
          this.tc = new TextControl(style, color, this.tc.isUnderline(), this.tc.isStrike());
        else
          this.tc = new TextControl(this.tc, style);
        break;
      }
      case 1041:
        if (!this.textStack.empty())
          this.tc = ((TextControl)this.textStack.pop());
        break;
      case 1046:
      case 1048:
      case 1050:
      case 1052:
      case 1054:
      case 1056:
      {
        char level = name.charAt(1);
        int style = this.tc.getStyle();
        // H1 gives size 6, H3 size 4 and H6 size 1.
        int size = 6 - (level - '1');
        int sized = (style / 28 % 2 * 4 + style / 7 % 4) * 7 + size;
        // The font bits of the sized style get FontInfo.BOLD ORed in, keeping its fixed flag and
        // size.
        int bold = (sized / 28 % 2 * 4 + (FontInfo.BOLD | sized / 7 % 4)) * 7 + sized % 7;
        this.textStack.push(this.tc);
        this.tc = new TextControl(this.tc, bold);
        String alignValue = tag.getParam("ALIGN", true);
        if (alignValue != null)
          if (alignValue.equals("CENTER"))
            this.bc.paragraphAlign = 2;
          else if (alignValue.equals("RIGHT"))
            this.bc.paragraphAlign = 3;
          else
            this.bc.paragraphAlign = 1;
        addLineBreak(2, this.bc.paragraphAlign);
        break;
      }
      case 1047:
      case 1049:
      case 1051:
      case 1053:
      case 1055:
      case 1057:
        if (!this.textStack.empty())
          this.tc = ((TextControl)this.textStack.pop());
        // The end of a heading takes paragraphAlign back from blockAlign.
        this.bc.paragraphAlign = this.bc.blockAlign;
        addLineBreak(2, this.bc.paragraphAlign);
        break;
      case 1062:
      {
        // LI reads and updates the ListInfo of the current indent level. TYPE and VALUE apply only
        // when that level is a list of the matching kind.
        int listType = this.listInfos[this.bc.indentLevel].getType();
        if (listType == ListInfo.UNORDERED)
        {
          String typeValue = tag.getParam("TYPE", true);
          if (typeValue != null)
          {
            int subType = -1;
            if (typeValue.equals("DISC"))
              subType = ListInfo.UL_DISC;
            else if (typeValue.equals("CIRCLE"))
              subType = ListInfo.UL_CIRCLE;
            else if (typeValue.equals("SQUARE"))
              subType = ListInfo.UL_SQUARE;
            if (subType >= 0)
              this.listInfos[this.bc.indentLevel].setSubType(subType);
          }
        }
        else if (listType == ListInfo.ORDERED)
        {
          String typeValue = tag.getParam("TYPE");
          if (typeValue != null)
          {
            int subType = -1;
            if (typeValue.equals("A"))
              subType = ListInfo.OL_A;
            else if (typeValue.equals("a"))
              subType = ListInfo.OL_a;
            else if (typeValue.equals("I"))
              subType = ListInfo.OL_I;
            else if (typeValue.equals("i"))
              subType = ListInfo.OL_i;
            else if (typeValue.equals("1"))
              subType = ListInfo.OL_NUM;
            if (subType >= 0)
              this.listInfos[this.bc.indentLevel].setSubType(subType);
          }
          int value = tag.getNumberParam("VALUE");
          if (value > 0)
            this.listInfos[this.bc.indentLevel].setCount(value);
        }
        // The ListInfo builds the marker box. An LI outside any list, at level 0, gets alignment
        // 0.
        Box item = this.listInfos[this.bc.indentLevel].newBoxListItem(this.doc, this.tc.getStyle());
        if (this.bc.indentLevel <= 0)
          item.setAlignment(0);
        item.setColor(this.tc.getColor());
        this.doc.addBox(item);
        break;
      }
      case 1064:
      {
        String mapName = tag.getParam("NAME");
        // MAP without NAME leaves imageMap unchanged. </MAP> clears it, after which AREA does
        // nothing.
        if (mapName != null)
          this.imageMap = this.doc.createImageMap(mapName);
        break;
      }
      case 1065:
        this.imageMap = null;
        break;
      case 1072:
      {
        // P without ALIGN goes back to the block alignment. Any unrecognized ALIGN gives 1.
        String alignValue = tag.getParam("ALIGN", true);
        if (alignValue != null)
          if (alignValue.equals("CENTER"))
            this.bc.paragraphAlign = 2;
          else if (alignValue.equals("RIGHT"))
            this.bc.paragraphAlign = 3;
          else
            this.bc.paragraphAlign = 1;
        else
          this.bc.paragraphAlign = this.bc.blockAlign;
        addLineBreak(2, this.bc.paragraphAlign);
        break;
      }
      case 1073:
        // </P> sets paragraphAlign to 1 but breaks with the block alignment.
        this.bc.paragraphAlign = 1;
        addLineBreak(2, this.bc.blockAlign);
        break;
      case 1074:
      {
        addLineBreak(2, 0);
        // PRE sets noWrap, so words get no breakBefore. NOBR and TD NOWRAP set the same flag.
        this.bc.noWrap = true;
        this.lex.setPre(true);
        this.textStack.push(this.tc);
        int style = this.tc.getStyle();
        this.tc = new TextControl(this.tc, (style / 7 % 4 + 4) * 7 + style % 7);
        break;
      }
      case 1075:
        // </PRE> restores Lex, style and wrapping and adds a type 2 break.
        this.lex.setPre(false);
        if (!this.textStack.empty())
          this.tc = ((TextControl)this.textStack.pop());
        this.bc.noWrap = false;
        addLineBreak(2, 0);
        break;
      case 1076:
      case 1086:
        this.textStack.push(this.tc);
        // S and STRIKE keep style, color and underline and turn strike on.
        this.tc = new TextControl(this.tc.getStyle(), this.tc.getColor(), this.tc.isUnderline(), true);
        break;
      case 1077:
      case 1087:
        if (!this.textStack.empty())
          this.tc = ((TextControl)this.textStack.pop());
        break;
      case 1092:
      case 1094:
      {
        // SUB and SUP both shrink by one size, never below 0. SUP raises shift by one and SUB lowers
        // it, and the end tags undo that. addText hands shift to each word with setShift.
        int size = this.tc.getStyle() % 7;
        if (size > 0)
          --size;
        this.textStack.push(this.tc);
        int style = this.tc.getStyle();
        this.tc = new TextControl(this.tc, (style / 28 % 2 * 4 + style / 7 % 4) * 7 + size);
        if (name.equals("SUP"))
          ++this.bc.shift;
        else
          --this.bc.shift;
        break;
      }
      case 1093:
      case 1095:
        if (!this.textStack.empty())
          this.tc = ((TextControl)this.textStack.pop());
        // The end tag reverses the shift of its own start tag, whichever start tag was actually
        // open.
        if (name.equals("/SUP"))
          --this.bc.shift;
        else
          ++this.bc.shift;
        break;
      case 1096:
      {
        // A type 0 break is never merged with the one before it in addLineBreak.
        addLineBreak(0, 0);
        // The outer block and text state are saved so a table's content starts from defaults and
        // the surroundings return at </TABLE>.
        this.blockStack.push(this.bc);
        this.bc = new BlockControl();
        this.textStack.push(this.tc);
        this.tc = new TextControl(this.defaultStyle, this.textColor, false, false);
        int border = tag.getNumberParam("BORDER");
        // When getNumberParam gives a negative value, a bare BORDER counts as 1 and an absent one as
        // 0.
        if (border < 0)
          if (tag.hasParam("BORDER"))
            border = 1;
          else
            border = 0;
        int width = 0;
        String widthValue = tag.getParam("WIDTH");
        if (widthValue != null)
        {
          width = tag.getNumberParam("WIDTH");
          // As in HR, a percentage is stored negated; a non-positive number becomes 0.
          if (width > 0)
          {
            if (widthValue.indexOf("%") != -1)
              width = -width;
          }
          else
            width = 0;
        }
        Color bgColor = tag.getColorParam("BGCOLOR");
        BoxTable table = new BoxTable(this.doc, width, border, bgColor);
        table.setColor(this.background);
        int cellSpacing = tag.getNumberParam("CELLSPACING");
        // CELLSPACING and CELLPADDING are applied only when getNumberParam gives a value of 0 or
        // more.
        if (cellSpacing >= 0)
          table.setCellSpacing(cellSpacing);
        int cellPadding = tag.getNumberParam("CELLPADDING");
        if (cellPadding >= 0)
          table.setCellPadding(cellPadding);
        String alignValue = tag.getParam("ALIGN", true);
        // Only LEFT and RIGHT set the table's alignment, as 4 or 5; other values change nothing.
        if (alignValue != null)
        {
          if (alignValue.equals("LEFT"))
            table.setAlignment(4);
          else if (alignValue.equals("RIGHT"))
            table.setAlignment(5);
        }
        this.doc.setBoxTable(table);
        break;
      }
      case 1097:
      {
        // State is restored in reverse order of the start tag. The finished table is added with
        // addBox only after setBoxTable(null), followed by a type 0 break.
        if (!this.blockStack.empty())
          this.bc = ((BlockControl)this.blockStack.pop());
        if (!this.textStack.empty())
          this.tc = ((TextControl)this.textStack.pop());
        BoxTable table = this.doc.getBoxTable();
        if (table != null)
          table.initLayoutArrays();
        this.doc.setBoxTable(null);
        if (table != null)
        {
          this.doc.addBox(table);
          addLineBreak(0, 0);
        }
        break;
      }
      case 1100:
      case 1106:
      {
        // TD and TH are ignored outside a table, as are TR and CAPTION.
        if (this.doc.getBoxTable() == null)
          break;
        BoxTable table = this.doc.getBoxTable();
        // Each cell starts with a fresh BlockControl, so link, noWrap, shift and indentation reset
        // per cell.
        this.bc = new BlockControl();
        String widthValue = tag.getParam("WIDTH");
        int width = tag.getNumberParam("WIDTH");
        if ((width > 0) && (widthValue != null))
        {
          // A percentage WIDTH or HEIGHT becomes 0 here, unlike TABLE, which keeps a negated
          // value.
          if (widthValue.indexOf("%") != -1)
            width = 0;
        }
        else
        {
          width = 0;
        }
        String heightValue = tag.getParam("HEIGHT");
        int height = tag.getNumberParam("HEIGHT");
        if ((height > 0) && (heightValue != null))
        {
          if (heightValue.indexOf("%") != -1)
            height = 0;
        }
        else
        {
          height = 0;
        }
        int colSpan = tag.getNumberParam("COLSPAN");
        int rowSpan = tag.getNumberParam("ROWSPAN");
        // A missing or invalid span counts as 1.
        if (colSpan < 1)
          colSpan = 1;
        if (rowSpan < 1)
          rowSpan = 1;
        table.addCell(colSpan, rowSpan, width, height);
        if (tag.hasParam("NOWRAP"))
          this.bc.noWrap = true;
        Color bgColor = tag.getColorParam("BGCOLOR");
        if (bgColor != null)
          table.setCellColor(bgColor);
        // TH defaults to center; TD takes the table's getCellAlign().
        int align = (name.equals("TH")) ? 2 : table.getCellAlign();
        String alignValue = tag.getParam("ALIGN", true);
        if (alignValue != null)
        {
          if (alignValue.equals("CENTER"))
            align = 2;
          else if (alignValue.equals("RIGHT"))
            align = 3;
          else if (alignValue.equals("LEFT"))
            align = 1;
        }
        String valignValue = tag.getParam("VALIGN", true);
        if (valignValue != null)
        {
          // Values map as TOP 0, MIDDLE 2 and BOTTOM 1, the same as for TR's default VALIGN.
          if (valignValue.equals("TOP"))
            table.setCellVAlign(0);
          else if (valignValue.equals("MIDDLE"))
            table.setCellVAlign(2);
          else if (valignValue.equals("BOTTOM"))
            table.setCellVAlign(1);
        }
        this.bc.paragraphAlign = align;
        this.bc.blockAlign = align;
        // Cell alignment becomes both block and paragraph alignment, and the cell starts with a
        // type 0 break using it.
        addLineBreak(0, align);
        break;
      }
      case 1101:
      case 1105:
      case 1107:
      case 1120:
        // Closing a cell, row or caption drops any block state left inside it.
        this.bc = new BlockControl();
        break;
      case 1104:
      {
        if (this.doc.getBoxTable() == null)
          break;
        BoxTable table = this.doc.getBoxTable();
        // TR moves the table to a new row first, so its BGCOLOR, ALIGN and VALIGN become row
        // defaults.
        table.nextRow();
        Color bgColor = tag.getColorParam("BGCOLOR");
        if (bgColor != null)
          table.setDefaultCellColor(bgColor);
        String alignValue = tag.getParam("ALIGN", true);
        if (alignValue != null)
        {
          if (alignValue.equals("LEFT"))
            table.setCellAlign(1);
          if (alignValue.equals("CENTER"))
            table.setCellAlign(2);
          else if (alignValue.equals("RIGHT"))
            table.setCellAlign(3);
        }
        String valignValue = tag.getParam("VALIGN", true);
        if (valignValue != null)
        {
          if (valignValue.equals("TOP"))
            table.setDefaultVAlign(0);
          else if (valignValue.equals("MIDDLE"))
            table.setDefaultVAlign(2);
          else if (valignValue.equals("BOTTOM"))
            table.setDefaultVAlign(1);
        }
        this.bc = new BlockControl();
        break;
      }
      case 1110:
        this.textStack.push(this.tc);
        // U keeps style, color and strike and turns underline on.
        this.tc = new TextControl(this.tc.getStyle(), this.tc.getColor(), true, this.tc.isStrike());
        break;
      case 1111:
        if (!this.textStack.empty())
          this.tc = ((TextControl)this.textStack.pop());
        break;
      case 1117:
        // NOBR only turns noWrap on, without a break or style change; </NOBR> turns it off.
        this.bc.noWrap = true;
        break;
      case 1118:
        this.bc.noWrap = false;
        break;
      case 1119:
      {
        if (this.doc.getBoxTable() == null)
          break;
        BoxTable table = this.doc.getBoxTable();
        this.bc = new BlockControl();
        // A caption is at position 0 unless ALIGN is BOTTOM, which gives 1. Its content is
        // centered.
        int captionPosition = 0;
        String alignValue = tag.getParam("ALIGN", true);
        if ((alignValue != null) && (alignValue.equals("BOTTOM")))
          captionPosition = 1;
        table.setCaption(captionPosition);
        this.bc.paragraphAlign = 2;
        this.bc.blockAlign = 2;
        addLineBreak(0, this.bc.paragraphAlign);
        break;
      }
      default:
        break;
      }
      return;
    }
    // An unknown tag inside gathered text is kept as markup, "<" + tag.toString() + ">", and is
    // otherwise dropped.
    if (this.pendingText != null)
      this.pendingText = (this.pendingText + "<" + tag.toString() + ">");
  }

  /**
   * Adds a line-break box, merging it with a break just before it. After a type 2 or higher, a new
   * type 2 becomes 1; after a type 1, a new type 1 becomes 2. Two BRs in a row give types 1 then
   * 2, and P after P gives 2 then 1. Type 0 is never changed.
   */
  private void addLineBreak(int breakType, int align)
  {
    Box lastBox = this.doc.getLastAdded();
    if ((lastBox != null) && (breakType != 0) && ((lastBox instanceof BoxLineBreak)))
    {
      BoxLineBreak lastBreak = (BoxLineBreak)lastBox;
      if (lastBreak.getBreakType() >= 2)
      {
        if (breakType == 2)
          breakType = 1;
      }
      else if ((lastBreak.getBreakType() == 1) && (breakType == 1))
        breakType = 2;
    }
    // The break takes the current style, and a box is added even when the type was changed above.
    Box lineBreak = new BoxLineBreak(this.doc, breakType, this.tc.getStyle());
    lineBreak.setAlignment(align);
    this.doc.addBox(lineBreak);
  }

  /**
   * Moves bc.indentLevel to level, clamped to 0..99, by adding one break per level crossed.
   * Callers pass a depth, and DD passes depth + 1.
   */
  private void setIndent(int level)
  {
    if (level >= this.listInfos.length)
      level = this.listInfos.length - 1;
    if (level < 0)
      level = 0;
    int breakType = 0;
    Box lastBox = this.doc.getLastAdded();
    // When a break with getBreakType() of 1 or more already precedes, the indent breaks use type 3.
    if ((lastBox != null) && ((lastBox instanceof BoxLineBreak)) && (((BoxLineBreak)lastBox).getBreakType() >= 1))
      breakType = 3;
    int delta = level - this.bc.indentLevel;
    // One break per level crossed: deeper levels use align 9, shallower ones align 10, and an
    // unchanged level adds one align 0 break. Going from indentLevel 3 to 1 re-inits listInfos[2]
    // and [3], the levels being left.
    if (delta > 0)
    {
      while (delta > 0)
      {
        --delta;
        addLineBreak(breakType, 9);
      }
    }
    else if (delta < 0)
    {
      while (delta < 0)
      {
        ++delta;
        this.listInfos[(this.bc.indentLevel + delta)].init();
        addLineBreak(breakType, 10);
      }
    }
    else
    {
      addLineBreak(breakType, 0);
    }
    // indentLevel is set last because the loop above indexes relative to its old value.
    this.bc.indentLevel = level;
  }

  /**
   * Turns one text token into a BoxWord with the current style, link, shift and anchor, unless
   * gathering or a PRE newline takes it first. Empty and null text add nothing.
   */
  private void addText(String text)
  {
    if ((text == null) || (text.length() < 1))
      return;
    // While pendingText is non-null, text is gathered instead of laid out. A space is inserted
    // only when hasLeadingSpace is set and something is already gathered.
    if (this.pendingText != null)
    {
      if ((this.pendingText.length() >= 1) && (this.lex.hasLeadingSpace()))
        this.pendingText = (this.pendingText + " " + text);
      else
        this.pendingText += text;
      return;
    }
    // While isPre is set, a lone newline token becomes a single line break instead of a word.
    if ((this.lex.isPre()) && (text.equals("\n")))
    {
      addLineBreak(1, 0);
      return;
    }
    // A word gets a leading space after whitespace, after a line-break box, or when whitespace
    // preceded the last tag. It may break there only while noWrap is off.
    boolean spaceBefore = (this.lex.hasLeadingSpace()) || (this.doc.getLastAdded() instanceof BoxLineBreak) || (this.pendingSpace);
    BoxWord boxWord = new BoxWord(this.doc, this.tc.getStyle(), text, spaceBefore);
    // Under noWrap a word keeps its leading space but is given no break opportunity.
    boxWord.breakBefore = ((spaceBefore) && (!this.bc.noWrap));
    // The SUB/SUP nesting level is copied into each word.
    boxWord.setShift(this.bc.shift);
    if (this.tc.isUnderline())
      boxWord.setUnderline();
    if (this.tc.isStrike())
      boxWord.setStrike();
    if (this.bc.link != null)
    {
      // Words inside an open A carry its HREF and target.
      boxWord.link = this.bc.link;
      boxWord.linkTargetFrame = this.bc.linkTargetFrame;
    }
    boxWord.color = this.tc.getColor();
    // One pending NAME anchor attaches to the first word after it.
    if (!this.anchors.isEmpty())
      boxWord.anchor = ((String)this.anchors.pop());
    this.doc.addBox(boxWord);
  }

  /**
   * Splits an ARCHIVE list on spaces, tabs, line ends and commas. "a.jar, b.jar" gives ["a.jar",
   * "b.jar"], and an empty string gives an empty array. The array is sized from countTokens, so it
   * is filled exactly.
   */
  private String[] splitArchive(String archive)
  {
    StringTokenizer tokenizer = new StringTokenizer(archive, " \t\n\r,");
    String[] archives = new String[tokenizer.countTokens()];
    int index = 0;
    try
    {
      do
      {
        if (!tokenizer.hasMoreElements())
          break;
        archives[index] = tokenizer.nextToken();
        ++index;
      }
      while (true);
    }
    catch (NoSuchElementException e)
    {
    }
    return archives;
  }

  // Rethrows a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown)
    throws T
  {
    // At the call site T is RuntimeException, so the compiler requires no catch for the call. The
    // cast is erased at runtime, so the exception passed in is thrown as it is.
    throw (T)thrown;
  }

  /**
   * Fills TAG_TABLE from TAG_CODES once, when the class loads. handleTag expects each value to be
   * an Integer.
   */
  static
  {
    int i = 0;
    while (i < TAG_CODES.length)
    {
      TAG_TABLE.put(TAG_CODES[i].name, TAG_CODES[i].code);
      ++i;
    }
  }
}
