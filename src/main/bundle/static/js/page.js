/* The page script: highlights a search string, steps through its matches and focuses a section. */
var results = [];
var current = -1;

function clearHighlights() {
  var marks = document.querySelectorAll('mark');
  for (var i = 0; i < marks.length; i++) {
    var mark = marks[i];
    mark.parentNode.replaceChild(document.createTextNode(mark.textContent), mark);
  }
  document.body.normalize();
  results = [];
  current = -1;
}

function highlightSearchString(query) {
  clearHighlights();
  if (!query) {
    return;
  }
  var needle = query.toLowerCase();
  var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
  var nodes = [];
  while (walker.nextNode()) {
    nodes.push(walker.currentNode);
  }
  for (var i = 0; i < nodes.length; i++) {
    var node = nodes[i];
    var index = node.nodeValue.toLowerCase().indexOf(needle);
    while (index >= 0) {
      var match = node.splitText(index);
      node = match.splitText(needle.length);
      var mark = document.createElement('mark');
      match.parentNode.replaceChild(mark, match);
      mark.appendChild(match);
      results.push(mark);
      index = node.nodeValue.toLowerCase().indexOf(needle);
    }
  }
  nextResult();
}

function showResult(step) {
  if (results.length === 0) {
    return;
  }
  if (current >= 0) {
    results[current].className = '';
  }
  current = (current + step + results.length) % results.length;
  results[current].className = 'current';
  results[current].scrollIntoView();
}

function nextResult() {
  showResult(1);
}

function prevResult() {
  showResult(-1);
}

function focusSection(id) {
  var section = document.getElementById(id);
  if (section) {
    section.scrollIntoView();
  }
}
