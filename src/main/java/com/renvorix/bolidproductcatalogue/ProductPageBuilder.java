package com.renvorix.bolidproductcatalogue;

import android.content.Context;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class ProductPageBuilder {

    /**
     * Expects non-null item, product and context. The FAQ and forum links take their id from
     * CatalogueState's current catalogue entry, not from item, so that global state must already
     * be set for this product.
     */
    public static String buildHtml(LabeledItem item, Product product, Context context) {
        StringBuilder html = new StringBuilder();
        // findByType returns a general type that is cast to the concrete group. A null here means
        // the FAQ section and its contents entry are both left out; dcat plays the same role for
        // the files section.
        CategoryParser.CategoryGroup pcat = (CategoryParser.CategoryGroup) ProductCatalog.getCategoryParser().findByType(item);
        DocumentLinkList.DocumentLinkGroup dcat = (DocumentLinkList.DocumentLinkGroup) ProductCatalog.getDocumentLinkList().findByType(item);

        String style = null;

        // A failed asset read is only printed and leaves style null, which the check before the
        // head closes then turns into an exception.
        try {
            style = AssetReader.readAsset(context, "style.css.template");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only size() is checked on this result, never null, so the repository must return an
        // empty list when no videos carry this tag.
        List<Video> videoList = VideoRepository.getVideosByTag(item.id);

        html.append("<!DOCTYPE html>\n");
        html.append("<html lang=\"ru\">\n");
        html.append("<head>\n");
        html.append("<meta charset=\"utf-8\"/>\n");
        html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1");
        html.append(" minimum-scale=1\">\n");
        html.append("<title>");
        html.append(product.getName());
        html.append("</title>\n");
        // This check runs before style is appended because StringBuilder appends the text "null"
        // for a null String, which would put that word in place of the stylesheet.
        if (style != null) {
        } else {
            throw new RuntimeException("Не удалось получить постобработанные каскадные таблицы стилей!");
        }
        html.append("</head>\n");
        html.append("<body>\n");
        html.append("<style>\n");
        html.append(style);
        html.append("</style>\n");

        html.append("<div id=\"DocContainer\">\n");
        // Скрипт страницы подключается из ресурсов приложения
        html.append("<script src=\"file:///android_res/raw/");
        html.append(context.getResources().getResourceEntryName(R.raw.external_content));
        html.append(".js\"></script>\n");

        
        if(product.getName() != null) {
            html.append("<h1>\n");
            html.append(product.getName());
            html.append("</h1>\n");
        }

        // The contents list. Its entries appear in the same order as the sections further down.
        html.append("<div class=\"singlecolumn\">\n<ul class=\"unmarked\">\n");

        if (product.getDescription() != null) {
            html.append("<li><a class=\"internalURL\" href=\"#descriptiontitle\">");
            html.append(context.getResources().getString(R.string.product_page_descriptiontitle));
            html.append("</a></li>\n");
        }
        if (product.getParameters() != null) {
            html.append("<li><a class=\"internalURL\" href=\"#parameterstitle\">");
            html.append(context.getResources().getString(R.string.product_page_parameterstitle));
            html.append("</a></li>\n");
        }
        if (pcat != null) {
            html.append("<li><a class=\"internalURL\" href=\"#faqtitle\">");
            html.append(context.getResources().getString(R.string.product_page_faqtitle));
            html.append("</a></li>\n");
        }
        if (dcat != null) {
            html.append("<li><a class=\"internalURL\" href=\"#filestitle\">");
            html.append(context.getResources().getString(R.string.product_page_filestitle));
            html.append("</a></li>\n");
        }
        if (product.getFirmwares() != null) {
            html.append("<li><a class=\"internalURL\" href=\"#firmwarestitle\">");
            html.append(context.getResources().getString(R.string.product_page_firmwarestitle));
            html.append("</a></li>\n");
        }
        if (videoList.size() > 0) {
            html.append("<li><a class=\"internalURL\" href=\"#videostitle\">");
            html.append(context.getResources().getString(R.string.product_page_videostitle));
            html.append("</a></li>\n");
        }
        // This entry has no condition because the forum section at the end of the page is always
        // written.
        html.append("<li><a class=\"internalURL\" href=\"#discussonforumtitle\">");
        html.append(context.getResources().getString(R.string.product_page_discussonforum));
        html.append("</a></li>\n");


        html.append("</ul>\n<hr />\n</div>\n");
        html.append("<div class=\"clearBoth\">&nbsp;</div>\n");

        // getPhotoUrl returning null simply leaves out the photo.
        String photoUrl = product.getPhotoUrl(context);
        if (photoUrl != null) {
            try {
                html.append("<img src=\"");
                html.append(photoUrl);
                html.append("\" id=\"Photo\"></img>");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The brief is shown without a heading and has no entry in the contents list.
        if (product.getBrief() != null) {
            html.append("<div class=\"descriptionblock\" id=\"brief\">\n");
            html.append(product.getBrief());
            html.append("</div>\n<hr />\n");
        }


        // Product text fields are appended with no escaping, so their values go into the page as
        // HTML markup.
        if (product.getDescription() != null) {

            html.append("<h2 id=\"descriptiontitle\">");
            html.append(context.getResources().getString(R.string.product_page_descriptiontitle));
            html.append("</h2>\n");
            html.append("<div class=\"descriptionblock\" id=\"description\">\n");
            html.append(product.getDescription());
            html.append("</div>\n<hr />\n");
        }

        if (product.getParameters() != null) {
            html.append("<h2 id=\"parameterstitle\" >");
            html.append(context.getResources().getString(R.string.product_page_parameterstitle));
            html.append("</h2>\n");
            html.append("<div class=\"descriptionblock\" id=\"parameters\">\n");
            html.append(product.getParameters());
            html.append("</div>\n<hr />\n");
        }

        if (pcat != null) {
            html.append("<h2 id=\"faqtitle\" >\n");
            html.append(context.getResources().getString(R.string.product_page_faqtitle));

            html.append("</h2><div class=\"descriptionblock\" id=\"faq\">\n");
            // The tid parameter is the current catalogue entry's id, not the item's id.
            String moreFaqURL = "app" + "://faq?tid=" + CatalogueState.getCurrentCatalogue().getEntry().id;
            html.append("<a class=\"internalURL\" id=\"more_faq\" href=\"");
            html.append(moreFaqURL);
            html.append("\">");
            // The number of ids in the FAQ group is passed as the format argument of the localized
            // link text.
            html.append(context.getResources().getString(R.string.product_page_faq_single_link, pcat.getProductIds().size()));
            html.append("</a>\n");

            html.append("</div>\n");
        }

        if (dcat != null) {

            html.append("<h2 id=\"filestitle\">");
            html.append(context.getResources().getString(R.string.product_page_filestitle));

            html.append("</h2>\n");
            html.append("<div id=\"files\">\n");
            // There is one bucket per DocumentType constant, indexed by ordinal, so document
            // groups follow the enum's declaration order. For example, documents of only the third
            // and first types produce the first type's heading before the third's. The array is
            // created through reflection because Java cannot create an array of a generic type
            // directly.
            final int TYPES_COUNT = DocumentRegistry.DocumentType.values().length;
            // Группировка документов по типу
            ArrayList<DocumentRegistry.Document>[] docByType = (ArrayList<DocumentRegistry.Document>[])Array.newInstance(ArrayList.class, TYPES_COUNT);

            if (docByType != null) {

                for (int i = 0; i < docByType.length; ++i) {
                    docByType[i] = null;
                }

                // Each id is resolved through DocumentRegistry, and d.getType() is called on the
                // result, so every id in the group must resolve to a document.
                for (Integer n : dcat.getProductIds()) {
                    DocumentRegistry.Document d = DocumentRegistry.getDocument(n.intValue());

                    // Buckets are created on first use, so only types with at least one document
                    // get a heading.
                    if (docByType[d.getType().ordinal()] == null) {
                        docByType[d.getType().ordinal()] = new ArrayList<>();
                    }
                    docByType[d.getType().ordinal()].add(d);
                }

                for (int i = 0; i < docByType.length; ++i) {

                    ArrayList<DocumentRegistry.Document> dl = docByType[i];
                    if (dl != null) {
                        html.append("<h3>");
                        html.append(DocumentRegistry.typeToString(DocumentRegistry.DocumentType.values()[i]));
                        html.append("</h3>\n");
                        html.append("<ul class=\"doclist\">");

                        for (DocumentRegistry.Document d : dl) {

                            html.append("<li><a class=\"internalURL");
                            // Documents that do not exist locally get the extra missingdoc class,
                            // which the stylesheet can style differently.
                            if (!d.existsLocally()) {
                                html.append(" missingdoc");
                            }
                            html.append("\" href=\"");
                            html.append("app");
                            html.append("://document?id=");
                            html.append(d.getId());
                            html.append("\">");
                            html.append(d.getName());
                            html.append("</a></li>\n");
                        }
                        html.append("</ul>");
                    }
                }
                html.append("</div>\n");
            }
        }

        if (product.getFirmwares() != null) {
            html.append("<h2 id=\"firmwarestitle\" >");
            html.append(context.getResources().getString(R.string.product_page_firmwarestitle));
            html.append("</h2>\n");
            html.append("<div class=\"descriptionblock\" id=\"firmwares\">\n");
            html.append(product.getFirmwares());
            html.append("</div>\n<hr />\n");
        }

        if (videoList.size() > 0) {

            html.append("<h2 id=\"videostitle\" >");
            html.append(context.getResources().getString(R.string.product_page_videostitle));
            html.append("</h2>\n");
            html.append("<div class=\"descriptionblock\" id=\"videos\">\n");

            // Builds a dash-joined list of video ids. The first video is always included; later
            // videos are included only if they have links. For example, ids 10, 20 and 30, each
            // with links, give "10-20-30".
            StringBuilder videoIdList = new StringBuilder();
            videoIdList.append(videoList.get(0).id);

            // The loop starts at 1 because the first id was already appended without a separator.
            for (int i = 1; i < videoList.size(); ++i) {
                Video v = videoList.get(i);
                ArrayList<Video.VideoLink> links = v.links;
                if (links == null || links.size() <= 0) continue;
                videoIdList.append("-")
                        .append(v.id);
            }

            // i counts positions in videoList, including videos skipped for having no links. It
            // becomes idx in each link. With the list 10, 20, 30, links of video 20 carry idx=1
            // and links of video 30 carry idx=2.
            for (int i = 0; i < videoList.size(); ++i) {
                Video v = videoList.get(i);
                ArrayList<Video.VideoLink> links = v.links;
                // Videos without links get no heading at all.
                if (links == null || links.size() <= 0) continue;
                html.append("<h3>");
                html.append(v.title); // getSubtitle не используем
                html.append("</h3>\n");
                html.append("<ul class=\"doclist\">\n");

                for (Video.VideoLink link : v.links) {

                    // Only links tagged with this item's id are listed, so a video can get a
                    // heading with an empty list beneath it.
                    if(link.tags.contains(item.getId())) {

                        html.append("<li><a class=\"internalURL\" id=\"discussURL\" href=\"");
                        html.append("app");
                        html.append("://video/?vids=");
                        html.append(videoIdList.toString());
                        html.append("&idx=");
                        html.append(i);
                        html.append("&time=");
                        // The link's time value is copied into the URL unchanged.
                        html.append(link.time);
                        html.append("\">");
                        html.append(link.title);
                        html.append("</a></li>\n");
                    }
                }
                html.append("</ul>\n");
            }
            html.append("</div>\n<hr />\n");

        }


        html.append("<h2 id=\"discussonforumtitle\" >");
        html.append(context.getResources().getString(R.string.product_page_discussonforum));
        html.append("</h2>\n").append("<div class=\"descriptionblock\" id=\"discussonforum\">\n");
        // The forum topic id is the current catalogue entry's id, appended to the fixed forum URL.
        html.append("<a class=\"internalURL\" id=\"discussURL\" href=\"https://partners.vendor.example/forum/?tid=");
        html.append(CatalogueState.getCurrentCatalogue().getEntry().getId());
        html.append("\">");
        html.append(context.getResources().getString(R.string.product_page_discuss_link));
        html.append("</a>").append("</div>\n<hr />\n");

        // Closes the DocContainer div opened after the style block.
        html.append("</div>\n");
        html.append("</body>\n</html>");
        return html.toString();
    }
}
