package com.renvorix.bolidproductcatalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.sax.RootElement;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(RobolectricTestRunner.class)
public class CatalogueRulesTest {
    static ByteArrayInputStream xml(String text) throws Exception {
        return new ByteArrayInputStream(text.getBytes("UTF-8"));
    }

    /** The catalogue list of these tags and product links, as the loader builds it. */
    private static ProductXmlParser list(String tags, String links) throws Exception {
        ProductCatalog.loadTags(xml("<tags>" + tags + "</tags>"));
        ProductXmlParser list = new ProductXmlParser();
        RootElement root = new RootElement("links");
        list.defineParser(root);
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(root.getContentHandler());
        reader.parse(new InputSource(xml("<links><products>" + links + "</products></links>")));
        return list;
    }

    @Test
    public void sectionsAndTheLetterBar() throws Exception {
        ProductXmlParser list = list("<tag><id>1</id><title>Gamma</title></tag><tag><id>2</id><title>alpha</title></tag>"
                + "<tag><id>3</id><title>Ёлка</title></tag><tag><id>4</id><title>7 дней</title></tag>",
                "<link t='1' p='10'/><link t='2' p='20'/><link p='21'/><link t='3' p='30'/><link t='4' p='40'/>");

        assertEquals("{@=0, A=1, G=2, Ё=3}", list.getSectionIndex().toString());
        assertEquals(2, list.get(1).getProductIds().size());

        TextView bar = new TextView(RuntimeEnvironment.getApplication());
        final ArrayList<Character> picked = new ArrayList<>();
        LetterLinkBinder.applyLetterLinks(bar, 0, 26, list, picked::add);
        assertEquals("@ A G ", bar.getText().toString());
        Spanned text = (Spanned) bar.getText();
        for (ClickableSpan letter : text.getSpans(0, text.length(), ClickableSpan.class))
            letter.onClick(bar);
        assertEquals("[@, A, G]", picked.toString());
    }

    @Test
    public void removingThroughTheIterator() throws Exception {
        ProductXmlParser list = list("<tag><id>1</id><title>Alpha</title></tag><tag><id>2</id><title>Beta</title></tag>"
                + "<tag><id>3</id><title>Bravo</title></tag><tag><id>4</id><title>Gamma</title></tag>",
                "<link t='1' p='10'/><link t='2' p='20'/><link t='3' p='30'/><link t='4' p='40'/>");
        Iterator<CatalogueItem> items = list.iterator();
        items.next();
        items.next();
        assertEquals("Bravo", items.next().getEntry().getLabel());
        items.remove();
        assertEquals("Gamma", items.next().getEntry().getLabel());
        assertEquals("the one returned is gone, and G starts earlier", "{A=0, B=1, G=2}", list.getSectionIndex().toString());
    }

    @Test
    public void aFailedLoadLeavesNoReaderWaiting() throws Exception {
        try {
            ProductRepository.load(xml("<products><product><id>1</id>"));
            throw new AssertionError("parsed");
        } catch (Product.ProductParseException expected) {
        }
        FaqStore.load(xml("<questions><question id='1'>"));
        Thread reader = new Thread(() -> {
            ProductRepository.getProduct(1);
            FaqStore.getQuestion(1);
        });
        reader.setDaemon(true);
        reader.start();
        reader.join(5000);
        assertFalse(reader.isAlive());
    }
}
