package net.cp.util.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An XML file and the DOM Document read from it.
 */
public class
XMLDocument
{
  private File     file     = null;
  private Document document = null;

  public
  XMLDocument(File file)
  {
    this.file = file;
  }

  public
  File
  getFile()
  {
    return file;
  }

  public
  String
  getName()
  {
    return file.getPath();
  }

  public
  Document
  getDocument()
  {
    return document;
  }

  /**
   * Parses the file; the Document is replaced only when the parse succeeds.
   */
  public
  void
  readDocument()
    throws SAXException, IOException, ParserConfigurationException
  {
    document = newBuilder().parse( file );
  }

  /**
   * Parses the given text; the Document is replaced only when the parse succeeds.
   */
  public
  void
  update(String xml)
    throws SAXException, IOException, ParserConfigurationException
  {
    document = newBuilder().parse( new InputSource( new StringReader( xml ) ) );
  }

  public
  void
  writeDocument()
    throws FileNotFoundException
  {
    FileOutputStream out = new FileOutputStream( file );
    try
    {
      LSOutput output = implementation().createLSOutput();
      output.setByteStream( out );
      serializer().write( document, output );
    }
    finally
    {
      try
      {
        out.close();
      }
      catch ( IOException e )
      {
        // nothing more can be done with a stream that will not close
      }
    }
  }

  public
  String
  toString()
  {
    return document == null ? "" : serializer().writeToString( document );
  }

  /**
   * A non-validating, namespace-unaware builder that does not fetch external DTDs.
   */
  private static
  DocumentBuilder
  newBuilder()
    throws ParserConfigurationException
  {
    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    builder.setEntityResolver( (publicId, systemId) -> new InputSource( new StringReader( "" ) ) );
    return builder;
  }

  private
  DOMImplementationLS
  implementation()
  {
    return (DOMImplementationLS) document.getImplementation().getFeature( "LS", "3.0" );
  }

  private
  LSSerializer
  serializer()
  {
    return implementation().createLSSerializer();
  }
}
