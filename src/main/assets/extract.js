// Pulls the readable text of the loaded page for Queue.read: its title, site, blocks in document
// order, and each link in a block numbered [n].
(function () {
  var KIND = {
    H1: 'head', H2: 'head', H3: 'head', H4: 'head', H5: 'head', H6: 'head',
    P: 'para', LI: 'item', BLOCKQUOTE: 'quote', PRE: 'code'
  };
  var SKIP = {NAV: 1, HEADER: 1, FOOTER: 1, ASIDE: 1, SCRIPT: 1, STYLE: 1, FORM: 1};
  var blocks = [];
  var links = [];

  function tidy(s) { return s.replace(/\s+/g, ' ').replace(/^ | $/g, ''); }

  // The block's text, with " [n]" after each link's text.
  function text(node, block) {
    var out = '';
    for (var c = node.firstChild; c; c = c.nextSibling) {
      if (c.nodeType === 3) { out += c.nodeValue; continue; }
      if (c.nodeType !== 1 || SKIP[c.tagName]) continue;
      var inner = text(c, block);
      if (c.tagName === 'A' && c.getAttribute('href') && tidy(inner)) {
        var n = links.length + 1;
        links.push({n: n, text: tidy(inner), href: c.href});
        block.links.push(n);
        inner += ' [' + n + ']';
      }
      out += inner;
    }
    return out;
  }

  function walk(node) {
    for (var c = node.firstChild; c; c = c.nextSibling) {
      if (c.nodeType !== 1 || SKIP[c.tagName]) continue;
      var kind = KIND[c.tagName];
      if (!kind) { walk(c); continue; }
      var block = {kind: kind, text: '', links: []};
      var raw = text(c, block);
      // Code keeps its lines; the rest is one run of words.
      block.text = kind === 'code' ? raw.replace(/^\s*\n|\s+$/g, '') : tidy(raw);
      blocks.push(block);
    }
  }

  var root = document.querySelector('article') || document.querySelector('main') || document.body;
  if (root) walk(root);
  var h1 = document.querySelector('h1');
  var site = document.querySelector('meta[property="og:site_name"]');
  return JSON.stringify({
    title: tidy(document.title || '') || (h1 ? tidy(h1.textContent) : ''),
    site: site ? tidy(site.getAttribute('content') || '') : '',
    blocks: blocks,
    links: links
  });
})();
