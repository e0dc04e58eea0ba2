/*
 * Holds one static map from document id to Document, filled from a documents/document XML stream
 * by parseDocuments. The parse registers android.sax listeners that buffer each child element's
 * text and build a Document when its document element closes. getDocument reads that map, and on a
 * miss it logs and sends an error report before returning null, so parseDocuments must run first.
 * Static helpers convert between the Russian type labels in the XML and DocumentType. Each
 * Document derives its local path, local existence and update categories from its file name.
 */
package com.renvorix.bolidproductcatalogue;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Реестр документов, разбираемый из XML
 */
public class DocumentRegistry {

    /**
     * The map is null until parseDocuments runs, so getDocument called earlier throws
     * NullPointerException.
     */
    private static final DocumentRegistry INSTANCE = new DocumentRegistry();

    private SparseArray<Document> documents = null;

    public static DocumentType typeFromString(String typeString) {
        // Matching is exact and case-sensitive; null or any unlisted label gives NotSet.
        DocumentType type = DocumentType.NotSet;

        if (typeString == null) return type;

        switch (typeString) {
            case "Сертификаты":
                type = DocumentType.Certificate;
                break;

            case "Дистрибутивы":
                type = DocumentType.Distrib;
                break;

            case "Документация":
                type = DocumentType.Doc;
                break;

            case "Схемы и настройки":
                type = DocumentType.Scheme;
                break;

            case "English":
                type = DocumentType.English;
                break;

        }

        return type;
    }

    public static String typeToString(DocumentType type) {
        // NotSet falls to the default label, which typeFromString does not list, so it maps back
        // to NotSet again.
        String result = "Без типа";

        switch (type) {
            case Certificate:
                result = "Сертификаты";
                break;

            case Distrib:
                result = "Дистрибутивы";
                break;

            case Doc:
                result = "Документация";
                break;

            case Scheme:
                result = "Схемы и настройки";
                break;

            case English:
                result = "English";
                break;

        }

        return result;
    }

    public static Document getDocument(int docNo) {

        Document result = INSTANCE.documents.get(docNo);

        // A missing id still returns null after the report, so callers must check the result.
        if (result == null) {
            String msg = "Запрошен документ " + Integer.toString(docNo) + " Который не был найден. Всего документов: " + Integer.toString(INSTANCE.documents.size());
            Log.d("DocumentsCollection", msg);
            UpdateChecker.sendErrorReport("errors.example", 4433, msg, true);


        }

        return result;
    }

    private DocumentRegistry() {
    }

    public static void parseDocuments(InputStream xmlStream, final Context context) throws IOException, ParserConfigurationException, SAXException {
        RootElement root = new RootElement("documents");
        // Each call starts a new map, so documents from an earlier parse are dropped.
        INSTANCE.documents = new SparseArray<>();
        // Cleared after each document, so a document missing an element has null there rather
        // than the previous document's value.
        final int[] docId = new int[1];
        final String[] docFileName = new String[1];
        final String[] docName = new String[1];
        final String[] docMimeType = new String[1];
        final String[] docType = new String[1];

        Element doc = root.getChild("document");
        doc.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // SparseArray.put replaces any earlier document with the same id, so the last one
                // in the XML wins.
                INSTANCE.documents.put(docId[0], new Document(docId[0], docName[0], docFileName[0], docMimeType[0], docType[0], context));
                docFileName[0] = docName[0] = docMimeType[0] = docType[0] = null;
            }
        });

        root.getChild("document").getChild("id").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                // An id that is not a plain integer throws NumberFormatException from inside the
                // parse.
                docId[0] = Integer.valueOf(s);
            }
        });

        root.getChild("document").getChild("filename").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                docFileName[0] = s;
            }
        });

        root.getChild("document").getChild("type").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                docType[0] = s;
            }
        });

        root.getChild("document").getChild("mimetype").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                docMimeType[0] = s;
            }
        });

        root.getChild("document").getChild("name").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String s) {
                docName[0] = s;
            }
        });

        SAXParserFactory factory = SAXParserFactory.newInstance();
        SAXParser parser = factory.newSAXParser();
        XMLReader reader = parser.getXMLReader();
        reader.setContentHandler(root.getContentHandler());

        // Parsing runs on the calling thread, and all the listeners above fire during this call.
        reader.parse(new InputSource(xmlStream));

    }

    public enum DocumentType {
        Certificate,
        Distrib,
        Doc,
        Scheme,
        English,
        NotSet
    }

    private enum DocumentLocation {
        Undefined,
        Assets,
        FileSystem,
        ErrorNotFound
    }

    public static class MissingNameException extends RuntimeException {

    }

    public static class Document {
        private final int id;
        private final String name;
        private final String mimeType;
        private final String fileName;
        private final DocumentType type;


        public int getId() {
            return id;
        }


        public String getMimeType() {
            // A document whose XML had no mimetype element fails here with MissingNameException
            // instead of returning null.
            if (null == mimeType)
                throw new MissingNameException();

            return this.mimeType;
        }

        public String getName() {
            return this.name;
        }


        /**
         * @return Возвращает путь к локальной копии файла
         */
        public String getFilePath() {
            String result = "";

            // Every DocumentType case adds the same prefix, so the path is always documents/ plus
            // the file name. For a.pdf it is documents/a.pdf, and a null file name gives
            // documents/null.
            switch (type) {
                case Certificate:
                case Distrib:
                case Doc:
                case Scheme:
                case English:
                case NotSet:
                    result += "documents/";
                    break;
            }

            result += fileName;
            return result;
        }

        public DocumentType getType() {
            return type;
        }

        /**
         * @return Возвращает true, если файл хранится локально
         */
        public boolean existsLocally() {
            // The files directory and the relative path are joined by plain concatenation, with no
            // separator added here.
            return new java.io.File(Catalogueapp.getFilesDirectory() + getFilePath()).exists();
        }

        @Override
        public String toString() {
            return "[" + fileName + "] " + name;
        }

        /**
         * Private, so documents come only from parseDocuments; the type label is converted once
         * here through typeFromString.
         */
        private Document(int id, String name, String fileName, String mimetype, String type, Context context) {
            this.id = id;
            this.name = name;
            this.mimeType = mimetype;
            this.fileName = fileName;
            this.type = typeFromString(type);



        }

        public int[] getUpdateParts(SelfUpdateInfo info) {

            // The first update file whose client path equals this document's local path supplies
            // the categories; no match gives an empty array.
            for (SelfUpdateInfo.UpdateFile file : info.getFiles()) {
                if (file.clientPath.equals(this.getFilePath())) {
                    return file.categories;
                }
            }
            return new int[0];

        }
    }
}
