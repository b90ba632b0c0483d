package com.robotium.recorder.executor;

import android.os.Environment;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads back the recording file that EventWriter wrote for a test name.
 */
final class Recordings {

    private Recordings() {
    }

    /** @return each instruction as its name, its view locator (null where it has none) and its data */
    static List<String[]> read(String testName) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), testName + ".xml");
        List<String[]> instructions = new ArrayList<>();
        if (!file.exists()) {
            return instructions;
        }
        Document document = null;
        for (int tries = 1; document == null; tries++) {
            try {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            } catch (SAXParseException e) {
                // the recorder's threads rewrite the whole file with each instruction; read it again once written
                if (tries == 20) {
                    throw e;
                }
                Thread.sleep(10);
            }
        }
        NodeList nodes = document.getElementsByTagName("instruction");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            instructions.add(new String[] { element.getAttribute("name"),
                    element.hasAttribute("view") ? element.getAttribute("view") : null, element.getTextContent() });
        }
        return instructions;
    }

    /** @return the data of each instruction */
    static List<String> data(String testName) throws Exception {
        List<String> data = new ArrayList<>();
        for (String[] instruction : read(testName)) {
            data.add(instruction[2]);
        }
        return data;
    }
}
