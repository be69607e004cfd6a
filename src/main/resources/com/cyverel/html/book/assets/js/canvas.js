// Template builder canvas (DEV tool). Driven from Java (TemplateBuilderPanel) through callJS;
// calls back through window.javaBridge (CanvasJSBridge), which is set only after the page loads.
// Object coordinates are canvas pixels at data['canvas-dpi']; data sizes are inches and the
// area *Pct values are fractions (0..1) of the whole canvas, bleed included.

var canvas = null;
var meta = {};
var layoutSpec = null;

window.onerror = function (msg, src, line) {
    if (window.javaBridge) javaBridge.logError(msg + ' (' + src + ':' + line + ')');
};

function uuid() {
    return 'xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx'.replace(/[xy]/g, function (c) {
        var r = Math.random() * 16 | 0;
        return (c === 'x' ? r : (r & 3 | 8)).toString(16);
    });
}

function num(v, fallback) {
    var n = parseFloat(v);
    return isNaN(n) ? fallback : n;
}

// Values arrive as strings: widthIn/heightIn are the printable size, bleeds are added around it.
function setCanvasMetadata(m) { meta = m || {}; }

function createCanvas() {
    var cover = meta.isBookCover === 'true';
    var data = {
        'canvas-id': uuid(),
        'canvas-type': cover ? 'book-cover' : 'book-page',
        'canvas-bleed-top': num(meta.bleedtop, 0.125),
        'canvas-bleed-right': num(meta.bleedright, 0.125),
        'canvas-bleed-bottom': num(meta.bleedbottom, 0.125),
        'canvas-bleed-left': num(meta.bleedleft, 0.125),
        'canvas-dpi': num(meta.dpi, 96)
    };
    data['canvas-width-inches'] = num(meta.widthIn, cover ? 6.4375 : 6.125) + data['canvas-bleed-left'] + data['canvas-bleed-right'];
    data['canvas-height-inches'] = num(meta.heightIn, 3.125) + data['canvas-bleed-top'] + data['canvas-bleed-bottom'];
    if (cover) data['canvas-spine-inches'] = 0.3125;
    newCanvas(data);
}

function newCanvas(data) {
    if (canvas) canvas.dispose();
    var stage = document.getElementById('stage');
    stage.innerHTML = '<canvas id="c"></canvas>';
    var dpi = data['canvas-dpi'] || 96;
    canvas = new fabric.Canvas('c', {
        width: Math.round(data['canvas-width-inches'] * dpi),
        height: Math.round(data['canvas-height-inches'] * dpi),
        backgroundColor: '#FFFFFF',
        preserveObjectStacking: true
    });
    canvas.data = data;
    canvas.on('after:render', drawGuides);
    canvas.on('selection:created', notifySelection);
    canvas.on('selection:updated', notifySelection);
    canvas.on('selection:cleared', notifySelection);
    canvas.on('object:modified', function (e) {
        canvas.getObjects().forEach(normalize);
        notifySelection();
    });
    canvas.requestRenderAll();
}

function dpi() { return canvas.data['canvas-dpi'] || 96; }

// The printable (trim) box in pixels; spine is the cover's middle strip, 0 for a page.
function trimBox() {
    var d = canvas.data, r = dpi();
    var spine = d['canvas-type'] === 'book-cover' ? (parseFloat(d['canvas-spine-inches']) || 0.3125) : 0;
    return {
        x: d['canvas-bleed-left'] * r,
        y: d['canvas-bleed-top'] * r,
        w: (d['canvas-width-inches'] - d['canvas-bleed-left'] - d['canvas-bleed-right']) * r,
        h: (d['canvas-height-inches'] - d['canvas-bleed-top'] - d['canvas-bleed-bottom']) * r,
        spine: spine * r
    };
}

// Trim line and fold/spine lines, drawn on the visible canvas only (not in the saved preview).
function drawGuides(e) {
    if (e.ctx !== canvas.contextContainer) return;
    var ctx = e.ctx, t = trimBox(), mid = t.x + t.w / 2;
    ctx.save();
    ctx.setLineDash([4, 4]);
    ctx.strokeStyle = '#e04040';
    ctx.strokeRect(t.x, t.y, t.w, t.h);
    ctx.strokeStyle = '#4060e0';
    var xs = t.spine ? [mid - t.spine / 2, mid + t.spine / 2] : [mid];
    xs.forEach(function (x) {
        ctx.beginPath();
        ctx.moveTo(x, 0);
        ctx.lineTo(x, canvas.getHeight());
        ctx.stroke();
    });
    ctx.restore();
}

function sectionBox(side) {
    var t = trimBox(), half = (t.w - t.spine) / 2;
    if (side === 'left') return { x: t.x, y: t.y, w: half, h: t.h };
    if (side === 'right') return { x: t.x + half + t.spine, y: t.y, w: half, h: t.h };
    return t;
}

function setLayout(specText) { layoutSpec = JSON.parse(specText); }

// Rebuilds every object from the layout spec: each section lays its areas out in a centred grid
// (columns, gaps in % of the section); logos sit at their own left/top %.
function updateLayout() {
    if (!canvas) createCanvas();
    canvas.remove.apply(canvas, canvas.getObjects());
    (layoutSpec ? layoutSpec.sections : []).forEach(layoutSection);
    canvas.discardActiveObject();
    canvas.requestRenderAll();
}

function layoutSection(sec) {
    var box = sectionBox(sec.side), cols = Math.max(1, parseInt(sec.columns, 10) || 1);
    var hGap = num(sec.hGap, 0) / 100 * box.w, vGap = num(sec.vGap, 0) / 100 * box.h;
    var items = [], colW = [], rowH = [];
    sec.elements.forEach(function (el) {
        var s = elementSize(el, box);
        if (el.type === 'independent-image') {
            addObject(el, box.x + num(el.leftPct, 0) / 100 * box.w, box.y + num(el.topPct, 0) / 100 * box.h, s, box);
            return;
        }
        var c = items.length % cols, r = Math.floor(items.length / cols);
        colW[c] = Math.max(colW[c] || 0, s.w);
        rowH[r] = Math.max(rowH[r] || 0, s.h);
        items.push({ el: el, s: s, c: c, r: r });
    });
    var sum = function (a) { return a.reduce(function (x, y) { return x + y; }, 0); };
    var totalW = sum(colW) + hGap * (colW.length - 1), totalH = sum(rowH) + vGap * (rowH.length - 1);
    items.forEach(function (it) {
        var x = box.x + (box.w - totalW) / 2 + sum(colW.slice(0, it.c)) + hGap * it.c + (colW[it.c] - it.s.w) / 2;
        var y = box.y + (box.h - totalH) / 2 + sum(rowH.slice(0, it.r)) + vGap * it.r + (rowH[it.r] - it.s.h) / 2;
        addObject(it.el, x, y, it.s, box);
    });
}

// Any two of W%, H% (of the section) and aspect ratio (width / height) give the size.
function elementSize(el, box) {
    var w = num(el.widthPct, NaN) / 100 * box.w, h = num(el.heightPct, NaN) / 100 * box.h, ar = num(el.aspectRatio, NaN);
    if (isNaN(w)) w = h * ar;
    if (isNaN(h)) h = w / ar;
    if (el.type === 'text') {
        if (isNaN(w)) w = box.w;
        if (isNaN(h)) h = num(el.fontSizePct, 3) / 100 * box.h * 1.3;
    }
    return { w: w, h: h };
}

function addObject(el, x, y, s, box) {
    var common = { left: x, top: y, strokeWidth: 0 };
    var o;
    if (el.type === 'text') {
        o = new fabric.Textbox(el.defaultText || '', Object.assign(common, {
            width: s.w, fontSize: num(el.fontSizePct, 3) / 100 * box.h, fontFamily: el.fontFamily || 'Arial',
            textAlign: 'center', id: el.id, data: { layerType: 'user-text', isTextArea: true }
        }));
    } else if (el.type === 'independent-image') {
        o = new fabric.Rect(Object.assign(common, {
            width: s.w, height: s.h, fill: '#f2dfb8', id: el.targetId,
            data: { layerType: 'independent-image-area', isIndependentImage: true }
        }));
    } else {
        o = new fabric.Rect(Object.assign(common, {
            width: s.w, height: s.h, fill: '#d0d0d0', id: el.id,
            data: { layerType: 'user-image-area', isImageArea: true }
        }));
    }
    canvas.add(o);
    setPct(o);
}

// Folds a rectangle's scale into its size and refreshes its fractions of the canvas.
function normalize(o) {
    if (o.type === 'rect') o.set({ width: o.width * o.scaleX, height: o.height * o.scaleY, scaleX: 1, scaleY: 1 });
    o.setCoords();
    setPct(o);
}

function setPct(o) {
    o.data = Object.assign(o.data || {}, {
        leftPct: o.left / canvas.getWidth(),
        topPct: o.top / canvas.getHeight(),
        widthPct: o.getScaledWidth() / canvas.getWidth(),
        heightPct: o.getScaledHeight() / canvas.getHeight()
    });
}

function flipLayoutHorizontally() {
    var t = trimBox();
    canvas.getObjects().forEach(function (o) { o.set('left', 2 * t.x + t.w - o.left - o.getScaledWidth()); normalize(o); });
    canvas.requestRenderAll();
}

function flipLayoutVertically() {
    var t = trimBox();
    canvas.getObjects().forEach(function (o) { o.set('top', 2 * t.y + t.h - o.top - o.getScaledHeight()); normalize(o); });
    canvas.requestRenderAll();
}

// Centres the content's bounding box in the trim box, or each half's content in its half.
function centerAllContent(onHalf) {
    var objs = canvas.getObjects(), groups;
    if (onHalf) {
        var mid = trimBox().x + trimBox().w / 2;
        var isLeft = function (o) { return o.left + o.getScaledWidth() / 2 < mid; };
        groups = [[objs.filter(isLeft), sectionBox('left')], [objs.filter(function (o) { return !isLeft(o); }), sectionBox('right')]];
    } else {
        groups = [[objs, trimBox()]];
    }
    groups.forEach(function (g) {
        if (!g[0].length) return;
        var x1 = Math.min.apply(null, g[0].map(function (o) { return o.left; }));
        var y1 = Math.min.apply(null, g[0].map(function (o) { return o.top; }));
        var x2 = Math.max.apply(null, g[0].map(function (o) { return o.left + o.getScaledWidth(); }));
        var y2 = Math.max.apply(null, g[0].map(function (o) { return o.top + o.getScaledHeight(); }));
        var dx = g[1].x + (g[1].w - (x2 - x1)) / 2 - x1, dy = g[1].y + (g[1].h - (y2 - y1)) / 2 - y1;
        g[0].forEach(function (o) { o.set({ left: o.left + dx, top: o.top + dy }); normalize(o); });
    });
    canvas.requestRenderAll();
}

// {type, id, leftIn, topIn, widthIn, heightIn} of the selected object as JSON text, or "".
function getSelectedObjectInfo() {
    var o = canvas && canvas.getActiveObject();
    if (!o) return '';
    var r = dpi();
    return JSON.stringify({
        type: (o.data && o.data.layerType) || o.type, id: o.id || '',
        leftIn: o.left / r, topIn: o.top / r, widthIn: o.getScaledWidth() / r, heightIn: o.getScaledHeight() / r
    });
}

function notifySelection() {
    if (window.javaBridge) javaBridge.onSelectionChanged(getSelectedObjectInfo());
}

function updateSelectedObject(xIn, yIn, wIn, hIn) {
    var o = canvas && canvas.getActiveObject();
    if (!o) return false;
    var r = dpi();
    o.set({ left: xIn * r, top: yIn * r });
    if (o.type === 'textbox') o.set({ width: wIn * r, scaleX: 1, scaleY: 1 });
    else o.set({ width: wIn * r, height: hIn * r, scaleX: 1, scaleY: 1 });
    normalize(o);
    canvas.requestRenderAll();
    notifySelection();
    return true;
}

function layoutJSON() {
    var json = canvas.toJSON(['id', 'data']);
    json.data = canvas.data;
    return json;
}

function getCurrentCanvasJSON() {
    return canvas ? JSON.stringify(layoutJSON()) : '';
}

function areas(layerType) {
    return canvas.getObjects().filter(function (o) { return o.data && o.data.layerType === layerType; })
        .map(function (o) {
            var a = Object.assign({ id: o.id }, o.data);
            if (o.type === 'textbox') Object.assign(a, { text: o.text, fontFamily: o.fontFamily, fontSize: o.fontSize });
            return a;
        });
}

function saveTemplate() {
    if (!canvas) return;
    canvas.discardActiveObject();
    canvas.renderAll();
    javaBridge.saveTemplate(canvas.data['canvas-id'], JSON.stringify(layoutJSON()),
        JSON.stringify(areas('user-image-area')), JSON.stringify(areas('independent-image-area')),
        JSON.stringify(areas('user-text')), canvas.toDataURL({ format: 'jpeg', quality: 0.9 }));
}

function saveTemplateAs() {
    if (!canvas) return;
    canvas.data['canvas-id'] = uuid();
    saveTemplate();
}

function loadTemplateForBuilder(layoutText) {
    var json = JSON.parse(layoutText);
    newCanvas(json.data);
    canvas.loadFromJSON(json, function () {
        canvas.data = json.data;
        canvas.requestRenderAll();
    });
}

// Thumbnails of the saved templates (the Java list loads them).
function addTemplate(id, previewUrl) {
    var img = document.createElement('img');
    img.src = previewUrl;
    img.title = id;
    document.getElementById('templates').appendChild(img);
}
