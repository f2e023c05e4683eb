import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;

/**
 * Exports bookmarks, speeddials and searchers into a Netscape-styled HTML
 * bookmark file and imports them from such a file.
 */
public final class BookmarkSyncTask
implements Runnable
{
  /** Constant to avoid unneeded object creation. */
  private static final Integer ZERO = new Integer( 0 );
  /** Constant to avoid unneeded object creation. */
  private static final byte[] EMPTY_BYTES = new byte[ 0 ];

  /** The current bookmark directory depth. */
  private static int bookmarkDepth;
  /** The number of bookmarks added during import. */
  private static int addedBookmarks;
  /** The number of bookmarks ignored during import. */
  private static int skippedBookmarks;
  /** The number of speeddials added during import. */
  private static int addedSpeeddials;
  /** The number of speeddials ignored during import. */
  private static int skippedSpeeddials;
  /** The number of searchers added during import. */
  private static int addedSearchers;
  /** The number of searchers ignored during import. */
  private static int skippedSearchers;

  /** File access for bookmark import or export. */
  private FileUtil store;
  /** Image mode used for bookmark export. */
  public  int  imageMode;
  /** Flag that the current operation has been cancelled. */
  private boolean cancelled;
  /** The current sync action ( 27 = export, 28 = import ). */
  private int action;
  /** Counts the amount of retries for an operation. */
  private byte retryCount;
  /** The thread running this task. */
  private Thread worker;

  /** Flag that the text Bookmarks section has been seen. */
  private boolean     bookmarksSeen;
  /** Flag that the text Speeddial section has been seen. */
  private boolean   speeddialsSeen;
  /** Flag that the text Searchers section has been seen. */
  private boolean    searchersSeen;
  /** Stores the number of the bookmark section being parsed. */
  private int            section;
  /** Storage for the last shown status. */
  private String       lastStatus;


  /**
   * Constructs an BookmarkSyncTask for the given store.
   * 
   * @param file and <code>FileUtil</code> instance.
   */
  public BookmarkSyncTask( FileUtil file )
  {
    store = file;
  }


  /**
   * Parses the given file data up to the end of the first non-empty entry
   * line. Returns the destination array, or <code>null</code> if there is no
   * data.
   * 
   * @param data the HTML bookmark file data to parse.
   * @param sets the destination array where to fill parsed entries into.
   * @param withBookmarks the flag that bookmarks are imported.
   * @param withSpeeddials the flag that speeddials are imported.
   * @param withSearchers the flag that searchers are imported.
   * @return the filled destination bookmark entries vector.
   * @throws Exception if the task has been cancelled.
   */
  private Vector[] parseSection
  (
    char[] data,
    Vector[] sets,
    boolean withBookmarks,
    boolean withSpeeddials,
    boolean withSearchers
  ) throws Exception
  {
    if( data == null || data.length == 0 )
      return null;

    boolean folder = false;
    int offset = 0;
    int limit  = data.length;

    // Collect the fields of the current entry.
    Object[] elem = AppConfig.newEntry( section == 0, true );
    StringBuffer name = new StringBuffer();
    StringBuffer text = new StringBuffer();

    do {
      // Check for cancellation requests.
      if( cancelled )
        throw new Exception();

      switch( data[ offset ] ) {

        case '\n' : // flush an assembled entry if any
          if( name.length() != 0 || text.length() != 0 ) {

            if(   ( !withBookmarks &&  section == 0 )
               || ( !withSpeeddials &&  section == 1 )
               || ( !withSearchers &&  section == 2 ) )
              sets[ section ].addElement( null );
            else {
              // Mark folder entries as folders and other bookmark entries
              // as bookmark links.
              if(  section   == 0
                   && folder
                   && AppConfig.kindOf( elem ) != 4 )
                elem[ 3 ] = new Integer( 12 );
              else if( section == 0  && !folder && AppConfig.kindOf( elem ) != 0 )
                elem[ 3 ] = new Integer( 8 );

              // Speeddial and Searcher entries have no path field.
              if( elem.length == 10 && section > 0 ) {
                Object[] temp = new Object[ 9 ];
                System.arraycopy( elem, 0, temp, 0, 9 );
                elem = temp;
              }
              // An empty path means the root folder.
              if( elem.length == 10 && ( (String) elem[ 9 ] ).length() == 0 )
                elem[ 9 ] = "/";

              sets[ section ].addElement( elem );
            }
            return sets;
          }
          break;

        case '<' : // potential start of a tag

          // Check for the start of a new section.
          if( ( !bookmarksSeen && AppConfig.isEmpty( (String) elem[ 1 ] ) && matchesAt( data, "<H1>Bookmarks</H1>", offset ) ) ) {

            bookmarksSeen = true;
            section       = 0;
          } else if( !speeddialsSeen && AppConfig.isEmpty( (String) elem[ 1 ] ) && matchesAt( data, "<H1>Speeddial</H1>", offset ) ) {

            speeddialsSeen = true;
            section        = 1;
          } else if( !searchersSeen && AppConfig.isEmpty( (String) elem[ 1 ] ) && matchesAt( data, "<H1>Searchers</H1>", offset ) ) {
            searchersSeen = true;
            section       = 2;
          }

          switch( data[ offset + 1 ] ) {

            case 'D' : // <DATA NAME="???" VALUE="...">

            case 'd' :
              if( matchesAt( data, "ata", offset + 2 ) ) {

                // Parse name of the parameter and value.
                while( !matchesAt( data, "nam", offset ) ) {

                  // Avoid to slip behind the DATA tag.
                  if( data[ offset + 3 ] == '\n' )
                    break;
                  offset++;
                }
                offset += 4;
                while( data[ offset ] != '"' ) {

                  // Stop at the end of the line.
                  if( data[ offset ] == '\n' )
                    break;
                  offset++;
                }
                offset++;
                StringBuffer param = new StringBuffer();
                while( data[ offset ] != '"' ) {

                  // Stop at the end of the line.
                  if( data[ offset ] == '\n' )
                    break;
                  param.append( data[ offset++ ] );
                }
                while( !matchesAt( data, "val", offset ) ) {

                  // Avoid to slip behind the DATA tag.
                  if( data[ offset + 3 ] == '\n' )
                    break;
                  offset++;
                }
                offset += 4;
                while( data[ offset ] != '"' ) {

                  // Stop at the end of the line.
                  if( data[ offset ] == '\n' )
                    break;
                  offset++;
                }
                offset++;
                StringBuffer value = new StringBuffer();
                while( data[ offset ] != '"' ) {

                  // Stop at the end of the line.
                  if( data[ offset ] == '\n' )
                    break;
                  value.append( data[ offset++ ] );
                }
                // Store the valid parameter.
                int type = AppConfig.parseInt( param.toString().substring( 3 ) );
                switch( type ) {

                  case 4 :
                  case 5 :
                  case 6 :
                    elem[ type ] = new Integer( AppConfig.parseInt( value.toString() ) );
                    break;
                  case 7 :
                  case 8 :
                    elem[ type ] = AppConfig.fromHex( value.toString() );
                    break;
                  default :
                    break;
                }
              }
              break;

            case 'I' : // <IMG SRC="???">

            case 'i' :
              if( matchesAt( data, "mg", offset + 2 ) ) {

                // Store icon source.
                while( !matchesAt( data, "src", offset ) ) {

                  // Avoid to slip behind the IMG tag.
                  if( data[ offset + 3 ] == '\n' )
                    break;
                  offset++;
                }
                while( data[ offset ] != '"' ) {
                  // Stop at the end of the line.
                  if( data[ offset ] == '\n' )
                    break;
                  offset++;
                }
                offset++;
                StringBuffer source = new StringBuffer();
                while( data[ offset ] != '"' ) {
                  // Stop at the end of the line.
                  if( data[ offset ] == '\n' )
                    break;
                  source.append( data[ offset++ ] );
                }
                String mark;
                if( ( mark = source.toString() ) == null || mark.length() < 5 )
                  elem[ 2 ] = null;
                else if( mark.toLowerCase().startsWith( "data:image/png;base64," ) ) {

                  setStatus( AppConfig.getText( 528 ) );
                  try {
                    // Icon is embedded as Base64.
                    elem[ 2 ] = AppConfig.base64Decode( mark.substring( 22 ).getBytes() );
                  } catch( Throwable t ) {
                    // Invalid icon data leaves the icon unchanged.
                  }
                } else if( !isInsideDirectory( mark ) ) {

                  // Icon references leaving the store directory are ignored.
                  elem[ 2 ] = null;
                } else {
                  // Try to load icon from storage file system.
                  source.setLength( 0 );
                  setStatus( source.append( AppConfig.getText( 528 ) ).append( '\n' ).append( mark ).toString() );
                  source.setLength( 0 );
                  elem[ 2 ] = (byte[]) fetchBytes( source.append( store.getDirectory() ).append( mark ).toString() );
                }
              }
              break;

            case 'A' : // bookmark URL & name

            case 'a' :
              if( data[ offset + 2 ] != ' ' || data[ offset + 3 ] == '\n' )
                break;
              while( data[ offset ] != '"' && data[ offset ] != '\n' )
                offset++;
              while( true ) {

                if( data[ ++offset ] == '"' || data[ offset ] == '\n' )
                  break;
                name.append( data[ offset ] );
              }
              String url = name.toString();
              if( "op:bkmfolder".equals( url ) ) {

                elem[ 0 ] = AppConfig.getText( 903 );
                folder = true;
              } else {
                elem[ 0 ] = url;
                folder = false;
              }
              while( data[ offset ] != '>' )
                offset++;
              while( true ) {

                if( data[ ++offset ] == '<' )
                  break;
                text.append( data[ offset ] );
              }
              elem[ 1 ] = text.toString();
              break;

            case 'P' : // <PARAM NAME="fav" VALUE="...">

            case 'p' :
              if( matchesAt( data, "ar", offset + 2 ) ) {

                offset += 15;
                while( !matchesAt( data, "val", offset ) ) {

                  // Avoid to slip behind the PARAM tag.
                  if( data[ offset + 3 ] == '\n' )
                    break;
                  offset++;
                }
                offset += 4;
                while( data[ offset ] != '"' ) {

                  // Stop at the end of the line.
                  if( data[ offset ] == '\n' )
                    break;
                  offset++;
                }
                offset++;
                StringBuffer fav = new StringBuffer();
                while( data[ offset ] != ':' ) {

                  // Stop at the end of the line.
                  if( data[ offset ] == '\n' )
                    break;
                  fav.append( data[ offset ] );
                  offset++;
                }
                int type = AppConfig.parseInt( fav.toString() );
                // Outside the Speeddial and Searcher sections the type gets
                // the bookmark flag.
                if( !speeddialsSeen && !searchersSeen && type < 8 )
                  type |= 8;
                elem[ 3 ] = new Integer( type );

                offset--;
                if( data[ offset + 1 ] == ':' ) {

                  offset += 2;
                  StringBuffer path = new StringBuffer();
                  while( data[ offset ] != '"' ) {

                    // Stop at the end of the line.
                    if( data[ offset ] == '\n' )
                      break;
                    path.append( data[ offset++ ] );
                  }
                  if( speeddialsSeen || searchersSeen )
                    break;
                  elem[ 9 ] = path.toString();
                } else
                  elem[ 9 ] = "/";

                // Entries recognized as folders get the folder type.
                if( SyncTree.isDirectoryEntry( elem ) )
                  elem[ 3 ] = new Integer( 12 );
              }
              break;

            default :;
          }
          break;

        default :;
      }
    } while( ++offset < limit );


    return sets;
  }


  /**
   * Returns if the char array contains the string to match at the given
   * offset.
   *
   * @param bytes the char array to test the offset at.
   * @param cstr the string that must match.
   * @param offset the start position in the byte array.
   * @return <code>true</code> on match, <code>false</code> otherwise.
   */
  private static boolean matchesAt( char[] bytes, String cstr, int offset )
  {
    return matchesAtImpl( bytes, cstr, offset );
  }


  /**
   * Returns if the given relative file name has no parent folder segments,
   * so that it stays inside the directory it is appended to.
   *
   * @param name the relative file name.
   * @return <code>true</code> if no segment refers to a parent folder.
   */
  private static boolean isInsideDirectory( String name )
  {
    int start = 0;
    int len = name.length();
    for( int i = 0; i <= len; i++ ) {
      if( i == len || name.charAt( i ) == '/' || name.charAt( i ) == '\\' ) {
        String seg = name.substring( start, i ).toLowerCase();
        if(    "..".equals( seg ) || ".%2e".equals( seg )
            || "%2e.".equals( seg ) || "%2e%2e".equals( seg ) )
          return false;
        start = i + 1;
      }
    }
    return true;
  }


  /**
   * Compares the char array with the string at the given offset.
   *
   * @param bytes the char array to test the offset at.
   * @param cstr the string that must match.
   * @param offset the start position in the byte array.
   * @return <code>true</code> on match, <code>false</code> otherwise.
   */
  private static boolean matchesAtImpl( char[] bytes, String cstr, int offset )
  {
    int limit = offset + cstr.length();
    if( limit > bytes.length )
      return false;

    boolean match = true;
    for( int i = 0; offset < limit; offset++, i++ ) {

      // Compare case-insensitively.
      if( AppConfig.toLowerCase( bytes[ offset ] ) != AppConfig.toLowerCase( cstr.charAt( i ) ) ) {

        match = false;
        break;
      }
    }
    return match;
  }


  /**
   * Returns the section header that has to be used to represent the given
   * bookmark links.
   * 
   * @param bmks the Bookmark entries to write.
   * @param dlds the Speeddial entries to write.
   * @param lndr the Searcher entries to write.
   * @return the section header string.
   */
  private static String sectionHeader( Vector bmks, Vector dlds, Vector lndr )
  {
    return
      bmks != null ? "<H1>Bookmarks</H1>" :
      dlds != null ? "<H1>Speeddial</H1>" :
      lndr != null ? "<H1>Searchers</H1>" :
                     "<HR>";
  }


  /**
   * Appends the list tags and indentation needed to move from the current
   * depth level to the given one.
   * 
   * @param sb the StringBuffer to append to.
   * @param depth the depth level to indent.
   * @param last the flag that no entry follows.
   * @return the passed StringBuffer.
   */
  private static StringBuffer openDepth( StringBuffer sb, int depth, boolean last )
  {
    String dent = indentString( depth );

    if( bookmarkDepth < depth )
      sb.append( indentString( bookmarkDepth ) )
        .append( "<DL><P>" ).append( '\n' )
        .append( dent );
    else if( bookmarkDepth > depth ) {

      while( bookmarkDepth > depth )
        sb.append( indentString( --bookmarkDepth ) )
          .append( "</DL><P>" ).append( '\n' );
      if( !last )
        sb.append( indentString( depth ) );
    } else
      sb.append( dent );

    bookmarkDepth = depth;
    return sb;
  }


  /**
   * Returns an indentation string for given depth.
   * 
   * @param depth the depth level of the string;
   * @return the indentation level.
   */
  private static String indentString( int depth )
  {
    StringBuffer sb = new StringBuffer();
    while( --depth >= 0 )
      sb.append( "    " );
    return sb.toString();
  }


  /**
   * Returns a file name for the given icon number.
   * @return the file name of the icon.
   */
  private static String iconFileName( int index )
  {
    return AppConfig.concat( String.valueOf( index ), ".png" );
  }


  /**
   * Appends an IMG tag to the given StringBuffer.
   * @param  sb the StringBuffer to append the element.
   * @param index the number of the icon file, or -1.
   * @param  ico optional icon bytes (for data mode).
   * @return the passed StringBuffer.
   */
  private static StringBuffer appendIconTag( StringBuffer sb, int index, byte[] ico )
  {
    sb.append( "<img src=\"" );
    if( index != -1 )

      // Append external icon file reference.
      sb.append( iconFileName( index ) );
    else if( ico != null )

      // Append base64-encoded icon data.
      sb.append( "data:image/png;base64," )
        .append( new String( AppConfig.base64Encode( ico, ico.length ) ) );
    sb.append( "\" alt=\"\" width=\"12\" height=\"12\"/>" );
    return sb;
  }


  /**
   * Returns the value at the given index in the array, if present and of the
   * same class type as the default value. Otherwise returns the default value.
   * 
   * @param arg the Object array to get the value from.
   * @param index the index position in the array.
   * @param def the default value to return.
   * @return the value at the index, or the default value.
   */
  private static Object valueOrDefault( Object[] arg, int index, Object def )
  {
    if(    arg != null
        && arg.length > index
        && arg[ index ] != null
        && arg[ index ].getClass().equals( def.getClass() ) )
      return arg[ index ];
    return def;
  }


  /**
   * Appends a bookmark meta data <DATA> tag.
   * 
   * @param sb the StringBuffer to append to.
   * @param param the Bookmark meta data parameter number.
   * @param value the Bookmark meta data parameter value.
   * @return the passed StringBuffer.
   */
  private static StringBuffer appendDataTag( StringBuffer sb, int param, String value )
  {
    sb.append( "<DATA NAME=\"dat" ).append( param ).append( "\" VALUE=\"" ).append( value ).append( "\">" );
    return sb;
  }


  /**
   * Returns a byte array as hex string.
   * 
   * @param data the byte array to hex-encode
   * @return the hex string.
   */
  private static String toHex( byte[] data )
  {
    StringBuffer sb = new StringBuffer();
    for( int i = 0; i < data.length; i++ )
      sb.append( AppConfig.hexByte( data[ i ] ) );
    return sb.toString();
  }


  /**
   * Writes a list of bookmark entries as Netscape-formatted bookmark links.
   * 
   * @param dos the data output stream for writing bookmark items.
   * @param list the bookmarks list to write.
   * @param imgm the image mode to use on images.
   * @param num  the number of already written icons.
   * @param mode 0x00 = Bookmarks, 0x01 Speeddials, 0x02 = Searchers 
   * @return the icon file names to write, <code>null</code> where none.
   * @throws IOException if writing fails or the task is cancelled.
   */
  private String[] writeEntries
  (
    DataOutputStream dos,
    Vector list,
    int imgm,
    int num,
    int mode
  ) throws IOException
  {
    if( list == null )
      return null;

    int count = list.size();
    String[] icos = new String[ count ];
    StringBuffer sb;
    Object[] entry;

    for( int i = 0; i < count; i++ ) {

      entry = (Object[]) list.elementAt( i );
      // The depth is the number of parts of the entry path.
      int depth = 0;
      if( entry != null && entry.length > 9 ) {

        String[] elements = AppConfig.split( (String) entry[ 9 ], 0, '/' );
        if( elements != null )
          depth = elements.length;
      }
      // Speeddial and Searcher entries have no path.
      else if( entry != null && entry.length == 9 )
        depth = 1;

      // Show generation status on this element.
      setStatus(
        AppConfig.concat7( AppConfig.getText( 386 ), "\n",
                        mode == 0 ? AppConfig.getText(   7 ) :
                        mode == 1 ? AppConfig.getText(  33 ) :
                                    AppConfig.getText( 918 ), "\n",
                        String.valueOf( i ), "/", String.valueOf( count ) ) );
      sb = new StringBuffer( 1024 );

      int type = ( (Integer) valueOrDefault( entry, 3, ZERO ) ).intValue();
      byte[] icon = (byte[]) valueOrDefault( entry, 2, EMPTY_BYTES );
      boolean folder = type == 12 || type == 10;

      openDepth( sb, depth, false ).append( "<DT>" );
      if( folder )
        sb.append( "<H3>" );
      if( !folder )
        if( imgm == 1 && icon != null && icon.length > 0 ) {
          // Reference the icon as a separate numbered file.
          appendIconTag( sb, num + i + 1, null );
          icos[ i ] = iconFileName( num + i + 1 );
        } else if( imgm == 2 && icon != null && icon.length > 0 ) {
          // Store the icon directly into the link as Base64.
          appendIconTag( sb, -1, icon );
          icos[ i ] = null;
        } else {
          appendIconTag( sb, -1, null );
          icos[ i ] = null;
        }
      else
        icos[ i ] = null;

      // Collect basic bookmark fields.
      String url  = (String) valueOrDefault( entry, 0, "" );
      String name = (String) valueOrDefault( entry, 1, "" );
      type        = ( (Integer) valueOrDefault( entry, 3, ZERO ) ).intValue();
      String path = (String)   valueOrDefault( entry, 9, "" );
      if( type == 12 || type == 10 ) // folders use this URL
        url = "op:bkmfolder";

      // Write the bookmark link with its parameters.
      sb.append( "<A HREF=\"" ).append( url ).append( "\"" )
        .append( ">" ).append( name ).append( "</A>" )
        .append( "<PARAM NAME=\"fav\" VALUE=\"" )
        .append( type >= 8 ? type - 8 : type ).append( ':' )
        .append( path ).append( "\">" );
      appendDataTag( sb, 4, String.valueOf( ( (Integer) valueOrDefault( entry, 4, ZERO ) ).intValue() ) );
      appendDataTag( sb, 5, String.valueOf( ( (Integer) valueOrDefault( entry, 5, ZERO ) ).intValue() ) );
      appendDataTag( sb, 6, String.valueOf( ( (Integer) valueOrDefault( entry, 6, ZERO ) ).intValue() ) );
      appendDataTag( sb, 7, toHex(          (byte[])   valueOrDefault( entry, 7, EMPTY_BYTES ) ) );
      appendDataTag( sb, 8, toHex(          (byte[])   valueOrDefault( entry, 8, EMPTY_BYTES ) ) );
      if( folder )
        sb.append( "</H3>" );

      writeText( dos, sb.append( '\n' ).toString() );
    }

    // Close open folder levels down to the initial depth.
    if( bookmarkDepth > 1 ) {

      sb = new StringBuffer();
      writeText( dos, openDepth( sb, 1, true ).toString() );
    }
    return icos;
  }


  /**
   * Writes the bookmark icons into separate files.
   *
   * @param list the collected bookmark entries.
   * @param icos the names of the icons to be written.
   * @return <code>true</code> on success, <code>false</code> otherwise.
   * @throws IOException if the task is cancelled.
   */
  private boolean uploadIcons( Vector list, String[] icos ) throws IOException
  {
    boolean write = true;
    StringBuffer sb = new StringBuffer();
    int len = list.size();
    FileApi fs;

    for( int i = 0; i < len; i++ ) {
      if( cancelled )
        throw new IOException();

      String name;
      byte[] icon;
      if( ( name = icos[ i ] ) == null )
        continue;

      Object[] entry = (Object[]) list.elementAt( i );
      if(    ( icon = (byte[]) valueOrDefault( entry, 2, EMPTY_BYTES ) ) == null
          || icon.length <= 0 )
        continue;

      sb.setLength( 0 );
      // Report the icon being saved.
      setStatus( sb.append( AppConfig.getText( 387 ) ).append( '\n' ).append(i + 1 )
                   .append( '/' ).append( len ).toString() );

      fs = AppConfig.createFileApi();
      fs.setPath( AppConfig.concat( store.getDirectory(), name ) );
      Connection con = null;
      try {
        con = FileUtil.openWriteConnection();
        fs.write( con, icon );
      } catch( IOException ioe ) {

        write = false;
      } finally {

        AppConfig.close( con );
      }
    }
    return write;
  }


  /**
   * Writes text onto the stream.
   *
   * @param dos the data output stream to write.
   * @param text the text to write.
   * @throws IOException if writing fails or the task is cancelled.
   */
  private void writeText( DataOutputStream dos, String text ) throws IOException
  {
    if( cancelled )
      throw new IOException();
    dos.write( AppConfig.toUtf8( text ) );
    return;
  }


  /**
   * Imports bookmarks from the given file in the store directory.
   * 
   * @param file the name of the bookmark file.
   * @param withBookmarks the flag that bookmarks are imported.
   * @param withSpeeddials the flag that speeddials are imported.
   * @param withSearchers the flag that searchers are imported.
   * @throws Exception if an error occurs during file access or parsing.
   */
  private void importBookmarks
  (
    String file,
    boolean withBookmarks,
    boolean withSpeeddials,
    boolean withSearchers
  ) throws Exception
  {
    if( !file.toLowerCase().endsWith( ".htm" ) )
      return;

    AppConfig.bookmarks.setFlagged( true );
    AppConfig.cleanup();
    setStatus( AppConfig.getText( 388 ) );

    // An array of Vectors for each section (=Bookmarks, Speeddial, Searcher).
    Vector[] sets = new Vector[] { new    Vector( 0 ),
                                        new Vector( 0 ),
                                        new Vector( 0 ) };
   
    // Open a Connection to the data file.
    Connection conn = null;
    DataInputStream dis = null;

    try {
      FileApi fs;
      (fs = AppConfig.createFileApi()).setPath( AppConfig.concat( store.getDirectory(), file ) );

      conn = FileUtil.openConnection( 1 );
      if( !fs.exists( conn ) )
        return;

      long flen = fs.fileSize( conn );
      int fpos = 0;
      dis = fs.openDataInputStream( conn );
      bookmarksSeen = speeddialsSeen = searchersSeen = false;
      section = 0;

      setStatus( AppConfig.getText( 388 ) );
      do {
        // Read from the bookmark file.
        char[] data = FileUtil.readText( store, dis, 0, (int) flen, true ).toCharArray();
        fpos += store.bytesRead;

        // Check for cancellation requests.
        if( cancelled )
          throw new Exception();
        setStatus( AppConfig.concat3( AppConfig.getText( 385 ), "\n", section == 0 ? AppConfig.getText( 7 ) : section == 1 ? AppConfig.getText( 33 ) : AppConfig.getText( 918 ) ) );

        parseSection( data, sets, withBookmarks, withSpeeddials, withSearchers );
      } while( fpos < flen && store.bytesRead > 0 );

    } catch( Exception e ) {
      throw e;
    } finally {
      // Close connections.
      AppConfig.close( dis );
      AppConfig.close( conn );
    }

    // Nothing parsed, nothing to merge.
    if( sets[ 0 ].isEmpty() && sets[ 1 ].isEmpty() && sets[ 2 ].isEmpty() )
      return;

    mergeBookmarks( sets );

    AppConfig.bookmarks.needsSave = false;
    Browser.instance.resetView();
    Browser.instance.refreshView();
    return;
  }


  /**
   * Loads the data bytes of a file.
   * 
   * @param path the filesystem path of the data item to retrieve.
   * @return the data bytes, or <code>null</code> if the data could not be
   *         loaded.
   */
  private static Object fetchBytes( String path )
  {
    if( path == null || path.length() < 4 )
      return null;

    Connection conn = null;
    try {
      FileApi fs;
      (fs = AppConfig.createFileApi()).setPath( path );
      conn = FileUtil.openConnection( 1 );
      if( fs.exists( conn ) )
        return fs.readAll( conn );
    } catch( Exception ioe ) {
      // Loading failed, return null.
    } finally {
      AppConfig.close( conn );
    }
    return null;
  }


  /**
   * Merges the given set of entries into the application. In merge mode new
   * bookmarks are added, otherwise the existing entries of the imported
   * kinds are replaced.
   * 
   * @param sets the parsed entries.
   */
  private static void mergeBookmarks( Vector[] sets )
  {
    AppConfig.bookmarks.setFlagged( true );
    AppConfig.bookmarks.clearSelection( true );
    StringBuffer path = new StringBuffer( 0 );
    Object[] elem;
    boolean folder;

    // If in merge mode, then skip possible duplicates.
    if( AppConfig.bookmarks.mergeImport ) {

      for( int i = 0; i < sets[ 0 ].size(); i++ ) {

        elem = (Object[]) sets[ 0 ].elementAt( i );
        folder = elem != null && elem.length == 10
                   && (    AppConfig.kindOf( elem ) == 12
                        || AppConfig.kindOf( elem ) == 10 );

        if(    elem == null
            || elem.length != 10
            || !folder && !SyncTree.findDuplicates( AppConfig.bookmarks.entries, elem, -1 ).isEmpty()
            || folder && SyncTree.containsEntry( AppConfig.bookmarks.entries, (String) elem[ 1 ], (String) elem[ 9 ] ) ) {

          skippedBookmarks++;
          continue;
        }
        if( AppConfig.bookmarks.mergeImport ) {
          // Place the entry below the current folder.
          path.setLength( 0 );
          elem[ 9 ] = path.append( AppConfig.bookmarks.pathOf( Browser.instance.canvas.folderIndex ) ).append( elem[ 9 ] != null && ( (String) elem[ 9 ] ).length() > 1 ? ( (String) elem[ 9 ] ).substring( 1 ) : "" ).toString();
        }
        AppConfig.bookmarks.putObject( elem );
        addedBookmarks++;
      }
      skippedSpeeddials = sets[ 1 ].size();
      skippedSearchers  = sets[ 2 ].size();

      AppConfig.sortEntries( AppConfig.bookmarks.entries, AppConfig.bookmarks.entries.size() );
      AppConfig.saveList( AppConfig.bookmarks.entries, true );

    } else {  // replace mode

      // Remove the existing entries of the imported kinds.
      if( AppConfig.includeBookmarks ) {

        AppConfig.bookmarks.entries.removeAllElements();
        AppConfig.bookmarks.setFlagged( true );
      }
      if( AppConfig.includeSpeeddials  ) AppConfig.speeddials.removeAllElements();
      if(    AppConfig.includeSearchers ) AppConfig.searchers.removeAllElements();
      AppConfig.resetLists();

      // If the bookmarks are checked, merge into bookmarks list.
      if( AppConfig.includeBookmarks ) {

        // Append items skipping invalid ones.
        for( int i = 0; i < sets[ 0 ].size(); i++ ) {

          elem = (Object[]) sets[ 0 ].elementAt( i );
          if( elem == null || elem.length != 10 )
            skippedBookmarks++;
          else {
            AppConfig.bookmarks.putObject( elem );
            addedBookmarks++;
          }
        }
        // Delete bookmark vector to free memory, as it won't be used any more.
        sets[ 0 ] = null;
        AppConfig.sortEntries( AppConfig.bookmarks.entries, AppConfig.bookmarks.entries.size() );
        AppConfig.saveList( AppConfig.bookmarks.entries, true );
      } else
        skippedBookmarks = sets[ 0 ].size();

      // If the speeddials are checked, merge into speeddial list.
      if( AppConfig.includeSpeeddials  ) {

        // Fill at most nine slots, skipping invalid items.
        Object[] sdmt;
        int      sdms = 0;
        for( int i = 0; i < sets[ 1 ].size(); i++ ) {

          sdmt = (Object[]) sets[ 1 ].elementAt( i );
          if( sdmt == null || sdmt.length != 9 || sdms >= 9 )
            skippedSpeeddials++;
          else {
            AppConfig.speeddials.setElementAt( sdmt, sdms++ );
            addedSpeeddials++;
          }
        }
        // Delete speeddial vector to free memory, as it won't be used any more.
        sets[ 1 ] = null;

        AppConfig.saveList( AppConfig.speeddials, true );
      } else
        skippedSpeeddials = sets[ 1 ].size();

      // If the searchers are checked, merge into searcher list.
      if( AppConfig.includeSearchers ) {

        // Append items skipping invalid ones.
        for( int i = 0; i < sets[ 2 ].size(); i++ ) {

          elem = (Object[]) sets[ 2 ].elementAt( i );
          if( elem == null || elem.length != 9 )
            skippedSearchers++;
          else {
            AppConfig.searchers.addElement( elem );
            addedSearchers++;
          }
        }
        // Delete searcher vector to free memory, as it won't be used any more.
        sets[ 2 ] = null;

        if( AppConfig.searchers.isEmpty() )
          AppConfig.searchers = AppConfig.loadList( false, null, 67 );
        AppConfig.saveList( AppConfig.searchers, true );
      } else
        skippedSearchers = sets[ 2 ].size();


      AppConfig.bookmarks.cachePath( "/", true, -1 );
    }
    if( Commands.currentMode != Commands.normalMode )
      Browser.instance.canvas.navigate( AppConfig.getText( 49 ), null, null );

    Browser.instance.canvas.select( -1, 0 );
    AppConfig.applyIndex( AppConfig.buildIndex(   AppConfig.bookmarks.entries ) );
    AppConfig.applyIndex( AppConfig.buildIndex(    AppConfig.speeddials ) );
  }



  /**
   * Sets the status of current processing operation. If the status text is
   * identical to the last one, no update is done.
   * 
   * @param text the message text.
   */
  private void setStatus( String text )
  {
    if( text.equals( lastStatus ) )
      return;

    lastStatus = text;
    Browser.instance.beginProgress( false, Browser.instance.canvas );
    Browser.instance.showProgress( text, AppConfig.concat( AppConfig.getText( 389 ), "..." ) );
  }



  /**
   * The worker thread method. Runs the requested export or import, shows
   * errors or the import statistics and returns to the browser display.
   */
  public final void run()
  {
    boolean fail = false;
    String  mesg = null;

    cancelled = false;

    try {

      if( action == 27 ) { // export

        // Collect the bookmarks, speeddials and searchers to write.
        Vector    list = AppConfig.includeBookmarks ? AppConfig.bookmarks.hasSelection ? AppConfig.bookmarks.selectedEntries() : AppConfig.bookmarks.entries : null;
        Vector dialList = AppConfig.includeSpeeddials ? AppConfig.speeddials : null;
        Vector searcherList = AppConfig.includeSearchers ? AppConfig.searchers : null;

        String file = store.exportFile;
        int imgm    = imageMode;

        AppConfig.cleanup();
        setStatus( AppConfig.concat3( AppConfig.getText( 385 ), "\n", AppConfig.getText( 261 ) ) );

        // Sort and flatten the Bookmark entries.
        if(    list != null
            && !list.isEmpty() ) {

          AppConfig.sortEntries( list, list.size() );

          list = SyncTree.collectEntries( list, new Vector(), "/" );
        }

        // Check if any list has entries to write.
        if(   ( ( list     != null ? list.size()     : 0 )
              + ( dialList != null ? dialList.size() : 0 )
              + ( searcherList != null ? searcherList.size() : 0 ) ) == 0 ) {

          Browser.instance.resetView();
          Browser.instance.refreshView();
          store.finish();
        } else { 
          Connection conn = null;
          DataOutputStream dos = null;

          try {
            FileApi fs;
            (fs = AppConfig.createFileApi()).setPath( AppConfig.concat( store.getDirectory(), file ) );

            // Replace an existing file.
            conn = FileUtil.openWriteConnection();
            if( fs.exists( conn ) )
              fs.delete( conn );
            fs.create( conn );
            dos = fs.openDataOutputStream( conn );

            // Dump the default Netscape-styled frame.
            writeText( dos, "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n"
                            + "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n"
                            + "<!--This is generated file from Opera Mini mod v.4.21.\n"
                            + "It will be read and overwritten.\n"
                            + "Do Not Edit! -->\n"
                            + "<TITLE>Bookmarks</TITLE>");
            writeText( dos, "\n" );
            bookmarkDepth = 1;
            int icNum = 0;
            String[] icons;

            // Bookmarks section output.
            if( list != null ) {

              writeText( dos, "\n" );
              writeText( dos, "<HR>" );
              writeText( dos, "\n" );
              writeText( dos, sectionHeader( list, null, null ) );
              writeText( dos, "\n" );
              writeText( dos, "<DL><P>" );
              writeText( dos, "\n" );
              if( ( icons = writeEntries( dos, list, imgm, icNum, 0 ) ) != null ) {

                if( !uploadIcons( list, icons ) )
                  throw new IOException();
                icNum += icons.length;
              }
              writeText( dos, "</DL><P>" );
              writeText( dos, "\n" );

              AppConfig.bookmarks.needsSave = false;
            }

            // Speeddial section output.
            if( dialList != null ) {

              writeText( dos, "\n" );
              writeText( dos, "<HR>" );
              writeText( dos, "\n" );
              writeText( dos, sectionHeader( null, dialList, null ) );
              writeText( dos, "\n" );
              writeText( dos, "<DL><P>" );
              writeText( dos, "\n" );
              if( ( icons = writeEntries( dos, dialList, imgm, icNum, 1 ) ) != null ) {

                if( !uploadIcons( dialList, icons ) )
                  throw new IOException();
                icNum += icons.length;
              }
              writeText( dos, "</DL><P>" );
              writeText( dos, "\n" );
            }
            if( searcherList != null ) {

              // Searchers section output.
              writeText( dos, "\n" );
              writeText( dos, "<HR>" );
              writeText( dos, "\n" );
              writeText( dos, sectionHeader( null, null, searcherList ) );
              writeText( dos, "\n" );
              writeText( dos, "<DL><P>" );
              writeText( dos, "\n" );

              if( ( icons = writeEntries( dos, searcherList, imgm, icNum, 2 ) ) != null && !uploadIcons( searcherList, icons ) )
                throw new IOException();
              writeText( dos, "</DL><P>" );
              writeText( dos, "\n" );
            }

          } finally {

            Browser.instance.endProgress( false, Browser.instance.canvas );
            Browser.instance.resetView();
            Browser.instance.refreshView();
            // Close any open connection stuff.
            AppConfig.close( dos );
            AppConfig.close( conn );
            store.finish();
          }
        }
        AppConfig.bookmarks.clearSelection( true );

      } else if( action == 28 ) { // import

        addedBookmarks   = 0;
        skippedBookmarks = 0;
        addedSpeeddials  = 0;
        skippedSpeeddials = 0;
        addedSearchers   = 0;
        skippedSearchers = 0;

        importBookmarks( store.importFile, AppConfig.includeBookmarks, AppConfig.includeSpeeddials, AppConfig.includeSearchers );
      }
    } catch( SecurityException se ) {

      fail = true;
      // Perhaps the filesystem permission was denied.
      mesg = AppConfig.getText( 150 );
    } catch( OutOfMemoryError oe ) {

      AppConfig.cleanup();
      // Retry the operation after freeing memory, at most twice.
      if(    ++retryCount < 3
          && ( action == 27 || action == 28 && !AppConfig.bookmarks.mergeImport ) )
        run();
      else {

        fail = true;
        mesg = AppConfig.getText( 53 );
      }
    } catch( Throwable t ) {

      fail = true;
      mesg = cancelled ? AppConfig.getText( 639 ) : t.toString();
    }

    if( fail )
      Commands.showError( mesg );

    Browser.instance.resetView();
    Browser.instance.endProgress( true, Browser.instance.canvas );
    AppConfig.bookmarks.mergeImport = false;
    worker = null;

    // Show a message containing the statistics of the import operation.
    if( !fail && action == 28 ) {

      String book = AppConfig.concat7( AppConfig.getText(   7 ), ":\n ", AppConfig.getText( 932 ), String.valueOf( addedBookmarks   ), "\n ", AppConfig.getText( 933 ), String.valueOf( skippedBookmarks   ) );
      String sdms = AppConfig.concat7( AppConfig.getText(  33 ), ":\n ", AppConfig.getText( 932 ), String.valueOf( addedSpeeddials  ), "\n ", AppConfig.getText( 933 ), String.valueOf( skippedSpeeddials  ) );
      String serc = AppConfig.concat7( AppConfig.getText( 918 ), ":\n ", AppConfig.getText( 932 ), String.valueOf( addedSearchers   ), "\n ", AppConfig.getText( 933 ), String.valueOf( skippedSearchers   ) );

      Commands.showInfo( AppConfig.getText( 260 ), AppConfig.concat5( book, "\n", sdms, "\n", serc ) );
    }

    action = 0;

    AppConfig.show( Browser.instance );
  }


  /**
   * Start this sync task, unless it is already running.
   * 
   * @param rn the action to run by the thread ( 27 = export, 28 = import ).
   */
  public final void start( int rn )
  {
    // Check if request can be started.
    if( worker != null )
      return;

    action = rn;
    worker = AppConfig.startThread( this );
  }


  /**
   * Sets this task to be cancelled.
   */
  public final void cancel()
  {
    cancelled = true;
  }


  /**
   * Returns if the main task is busy.
   * 
   * @return <code>true</code> if task is busy, <code>false</code> otherwise.
   */
  public static boolean isBusy()
  {
    if( AppConfig.transfer != null && AppConfig.transfer.state != 0 )
      return true;
    return false;
  }

}
