/* Page script: layer toggles, auto-scroll, and the top verse reported to the app's "bible" bridge. */
function toggle(selector, on) {
    var e = document.querySelectorAll(selector);
    for (var i = 0; i < e.length; i++) e[i].style.display = on ? '' : 'none';
}
function showReferences(on) { toggle('.references', on); }
function showStrong(on) { toggle('[name=strong]', on); }
function showMorpho(on) { toggle('[name=morphology]', on); }
function showNotes(on) { toggle('#noteRef', on); }
function showExplicatii(on) { toggle('.footnotes', on); }

var scroller = null;
function pageScroll() { stopScroll(); scroller = setInterval(function() { window.scrollBy(0, 1); }, 50); }
function stopScroll() { clearInterval(scroller); scroller = null; }

var reportTimer = null;
window.onscroll = function() {
    if (!window.bible) return;
    clearTimeout(reportTimer);
    reportTimer = setTimeout(function() {
        var v = document.querySelectorAll('span.verse');
        for (var i = 0; i < v.length; i++) {
            if (v[i].getBoundingClientRect().top >= 0 && /^\d+$/.test(v[i].id)) { bible.verse(+v[i].id); return; }
        }
    }, 300);
};
