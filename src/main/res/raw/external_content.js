// Product page script: pictures inside descriptions name files of the catalogue's "extra"
// folder; the page may not load files, so the app hands them over as data URIs.
document.addEventListener("DOMContentLoaded", function () {
    var images = document.querySelectorAll(".descriptionblock img");
    for (var i = 0; i < images.length; i++) {
        var data = JavaSupport.image_ReplaceWithBASE64(images[i].getAttribute("src"));
        if (data != "NULL")
            images[i].src = data;
    }
});
