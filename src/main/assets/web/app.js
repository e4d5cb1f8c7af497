'use strict';
// The page of WebActivity. It talks to the app only through CanvassingNative.request and the
// native-* events that the app dispatches on window.
const state = { records: [], draft: null, photoSizes: {}, sync: {}, appUpdate: {}, startupCamera: false, screen: 'home', types: [], statuses: [], facings: [] };
const pending = new Map();
let screen = 'home', form = null, locationNote = '', query = '', statusFilter = '', typeFilter = '', seq = 0, dialogDone = null;
const selected = new Set();
const FIELDS = ['name', 'type', 'status', 'address', 'vendor', 'facing', 'location', 'notes'];

function esc(value) {
  return String(value == null ? '' : value).replace(/[&<>"']/g, (c) => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;' })[c]);
}
function media(path) { return '/media/' + String(path).replace(/^photos\//, ''); }
function synced(record) { return !!record.rennevelRemoteId; }
function find(id) { return state.records.find((r) => r.id === id); }

// Every request carries its own token; the app answers it with one native-result.
function request(action, data) {
  return new Promise((resolve, reject) => {
    const token = 'r' + Date.now().toString(36) + '-' + (++seq);
    pending.set(token, { resolve, reject });
    CanvassingNative.request(JSON.stringify({ token, action, data: data || {} }));
  });
}
// A result that is a snapshot becomes the page's state; an error is shown and gives null.
function act(action, data) {
  return request(action, data).then((result) => {
    if (result && Array.isArray(result.records)) { Object.assign(state, result); render(); }
    return result || {};
  }, (error) => { toast(error.message, true); return null; });
}

function toast(message, error) {
  const box = document.getElementById('toast');
  box.textContent = message;
  box.className = error ? 'error' : '';
  box.hidden = false;
  clearTimeout(toast.timer);
  toast.timer = setTimeout(() => { box.hidden = true; }, 4000);
}

// In-page dialogs (the WebView has no alert/confirm/prompt): resolves with the chosen value,
// the typed text when input is given, or null when closed.
function ask(title, message, choices, input) {
  const box = document.getElementById('dialog');
  box.innerHTML = '<div class="card"><strong>' + esc(title) + '</strong>' + (message ? '<p>' + esc(message) + '</p>' : '') +
    (input ? '<textarea id="dialog-text" placeholder="' + esc(input) + '"></textarea>' : '') +
    choices.map((c, i) => '<button class="' + (i === 0 ? 'primary' : '') + '" data-choice="' + i + '">' + esc(c[1]) + '</button>').join(' ') +
    ' <button data-choice="-1">Batal</button></div>';
  box.hidden = false;
  return new Promise((resolve) => {
    dialogDone = (index) => {
      const text = input ? document.getElementById('dialog-text').value.trim() : null;
      box.hidden = true; dialogDone = null;
      resolve(index < 0 ? null : input ? text : choices[index][0]);
    };
  });
}
function askReason() { return ask('Alasan penolakan', '', [['ok', 'Simpan status']], 'Boleh dikosongkan'); }
function chooseStatus(current) {
  return ask('Status canvasing', '', state.statuses.filter((s) => s !== current).map((s) => [s, s])).then((status) => {
    if (!status) return null;
    if (status !== 'Ditolak') return { status, reason: '' };
    return askReason().then((reason) => (reason === null ? null : { status, reason }));
  });
}

// ---- Form ----
function blank() { return { type: state.types[0], status: state.statuses[0], facing: state.facings[0], photos: [], phones: [] }; }
function openForm(record) {
  form = Object.assign(blank(), JSON.parse(JSON.stringify(record || {})));
  if (!form.phones || !form.phones.length) form.phones = form.phone ? [form.phone] : [];
  screen = 'form'; locationNote = '';
  render();
  sendDraft();
}
function collect() {
  const record = Object.assign({}, form);
  record.phones = form.phones.map((p) => p.trim()).filter((p, i, all) => p && all.indexOf(p) === i);
  record.phone = record.phones[0] || '';
  return record;
}
function sendDraft() { return act('draft', collect()); }
function sameForm(a, b) {
  const pick = (r) => JSON.stringify(FIELDS.map((k) => r[k] || '').concat([r.photos || [], r.phones || []]));
  return pick(a) === pick(b);
}
function newRecord() {
  if (!state.draft) return openForm({});
  ask('Masih ada draf', 'Lanjutkan draf atau buang untuk membuat catatan baru.', [['resume', 'Lanjutkan'], ['discard', 'Buang draf']]).then((choice) => {
    if (choice === 'resume') openForm(state.draft);
    else if (choice === 'discard') act('discard').then(() => openForm({}));
  });
}
// Only one draft at a time: another record's draft must be finished first.
function editRecord(record) {
  if (state.draft && (state.draft.id || '') !== record.id) {
    ask('Selesaikan draf dahulu', 'Ada catatan lain yang belum disimpan. Lanjutkan atau buang draf itu dahulu.', [['resume', 'Lanjutkan draf']]).then((c) => { if (c) openForm(state.draft); });
    return;
  }
  openForm(state.draft || record);
}
function goHome() {
  form = null; screen = 'home'; render();
  act('home').then(() => act('snapshot'));
}
function save() {
  const record = collect();
  if ((record.name || '').trim().length < 2) return toast('Isi nama minimal 2 karakter', true);
  const before = record.id && find(record.id);
  const reason = record.status === 'Ditolak' && (!before || before.status !== 'Ditolak') ? askReason() : Promise.resolve(record.rejectReason || '');
  reason.then((text) => {
    if (text === null) return;
    record.rejectReason = text;
    act('save', record).then((result) => { if (result && result.records) { form = null; screen = 'home'; toast('Tersimpan di HP'); render(); } });
  });
}
function options(values, current) { return values.map((v) => '<option' + (v === current ? ' selected' : '') + '>' + esc(v) + '</option>').join(''); }
function formHtml() {
  const f = form;
  const field = (key, label, multi) => '<label>' + label + (multi ? '<textarea data-field="' + key + '">' + esc(f[key]) + '</textarea>' : '<input data-field="' + key + '" value="' + esc(f[key]) + '">') + '</label>';
  const select = (key, label, values) => '<label>' + label + '<select data-field="' + key + '">' + options(values, f[key]) + '</select></label>';
  const photos = f.photos.map((p, i) => '<div><img src="' + esc(media(p)) + '" alt="Foto ' + (i + 1) + '" height="120"><div class="muted">' +
    Math.round((state.photoSizes[p] || 0) / 1024) + ' KB</div><button data-act="remove-photo" data-index="' + i + '">Lepas foto ' + (i + 1) + '</button></div>').join('');
  return '<h2>' + (f.id ? 'Ubah Canvasing' : 'Tambah Canvasing') + '</h2><p class="muted">Foto dulu, lengkapi informasi, lalu simpan.</p>' +
    '<div class="pair"><button class="primary" data-act="camera">Kamera</button><button data-act="gallery">Galeri</button></div>' +
    '<div class="thumbs">' + (photos || '<p class="muted">Belum ada foto</p>') + '</div>' +
    field('name', 'Nama properti *') + select('type', 'Transaksi', state.types) + select('status', 'Status', state.statuses) + field('address', 'Alamat', true) +
    field('vendor', 'Nama vendor / pemilik') + '<label>Nomor telepon</label>' +
    f.phones.map((p, i) => '<div class="row"><input type="tel" data-phone="' + i + '" value="' + esc(p) + '" placeholder="08xxxxxxxxxx"><button data-act="remove-phone" data-index="' + i + '">×</button></div>').join('') +
    '<button data-act="add-phone">+ Tambah nomor telepon</button>' +
    select('facing', 'Hadap', state.facings) + field('location', 'Koordinat GPS') +
    '<button data-act="location">Gunakan Lokasi Saat Ini</button><p class="muted" id="location-note">' + esc(locationNote) + '</p>' +
    field('notes', 'Catatan', true) +
    '<button class="primary" data-act="save">Simpan properti</button> <button data-act="home">Kembali • simpan draf</button> <button data-act="discard">Buang draf</button>' +
    (f.id ? ' <button class="danger" data-act="delete" data-id="' + esc(f.id) + '">Hapus catatan</button>' : '');
}

// ---- Records ----
function visible() {
  const q = query.trim().toLowerCase();
  return state.records.filter((r) => (!statusFilter || r.status === statusFilter) && (!typeFilter || r.type === typeFilter) &&
    [r.name, r.address, r.vendor].concat(r.phones || [], r.phone || []).join(' ').toLowerCase().includes(q));
}
function cardHtml(r) {
  const phones = (r.phones && r.phones.length ? r.phones : r.phone ? [r.phone] : []);
  return '<div class="card"><div class="thumbs">' + (r.photos || []).map((p) => '<img src="' + esc(media(p)) + '" alt="Foto properti" data-act="photo-export" data-path="' + esc(p) + '">').join('') + '</div>' +
    '<div class="row"><input type="checkbox" data-select="' + esc(r.id) + '"' + (selected.has(r.id) ? ' checked' : '') + ' aria-label="Pilih"><strong>' + esc(r.name) + '</strong>' +
    '<button data-act="favorite" data-id="' + esc(r.id) + '" aria-label="Favorit">' + (r.favorite ? '♥' : '♡') + '</button></div>' +
    '<div class="muted">' + esc(r.type) + ' · ' + esc(r.status) + (synced(r) ? ' · Tersinkron' : '') + (r.rennevelConflict ? ' · Konflik' : '') + '</div>' +
    '<div>' + esc(r.address || 'Alamat belum diisi') + '</div>' + (r.vendor ? '<div>Vendor: ' + esc(r.vendor) + '</div>' : '') +
    phones.map((p) => '<button data-act="phone" data-number="' + esc(p) + '">' + esc(p) + '</button>').join(' ') +
    '<div class="row"><button data-act="edit" data-id="' + esc(r.id) + '">Ubah</button><button data-act="menu" data-id="' + esc(r.id) + '">Aksi ⋮</button></div></div>';
}
function homeHtml() {
  const list = visible();
  const bulk = selected.size ? '<div class="card row"><span>' + selected.size + ' dipilih</span><button data-act="status-many">Ubah status</button>' +
    '<button class="danger" data-act="delete-many">Hapus</button><button data-act="clear-selection">Batal</button></div>' : '';
  return (state.draft ? '<button data-act="resume">Lanjutkan catatan belum tersimpan</button>' : '') +
    '<input id="search" placeholder="Cari nama, alamat, atau kontak" value="' + esc(query) + '">' +
    '<div class="pair"><select id="status-filter"><option value="">Semua status</option>' + options(state.statuses, statusFilter) + '</select>' +
    '<select id="type-filter"><option value="">Semua tipe</option>' + options(state.types, typeFilter) + '</select></div>' + bulk +
    '<p class="muted">' + list.length + ' properti</p>' +
    (list.map(cardHtml).join('') || '<p class="muted">' + (state.records.length ? 'Tidak ada catatan yang cocok.' : 'Belum ada canvasing. Ketuk + Tambah untuk mencatat properti pertama.') + '</p>');
}
function recordMenu(r) {
  const choices = [['status', 'Ubah status'], ['share', 'Bagikan data & foto']];
  if (r.address || r.location) choices.push(['map', 'Lihat titik lokasi']);
  if ((r.photos || []).length) choices.push(['photos-export', 'Simpan foto ke galeri'], ['photos-export-folder', 'Simpan foto ke folder']);
  if (synced(r)) choices.push(['here', 'Hapus dari HP saja'], ['both', 'Hapus dari HP & Rennevel']);
  else choices.push(['delete', 'Hapus']);
  ask(r.name, '', choices).then((choice) => {
    if (choice === 'status') chooseStatus(r.status).then((s) => { if (s) act('status', { id: r.id, status: s.status, reason: s.reason }); });
    else if (choice === 'share' || choice === 'map') act(choice, { id: r.id });
    else if (choice === 'photos-export' || choice === 'photos-export-folder') act(choice, { photos: r.photos });
    else if (choice === 'here' || choice === 'both') act('delete-confirmed', { id: r.id, scope: choice });
    else if (choice === 'delete') deleteRecord(r);
  });
}
// A synced record: the app itself asks "Delete" or "Delete both".
function deleteRecord(r) {
  const confirmed = synced(r) ? Promise.resolve('yes') : ask('Hapus canvasing?', 'Hapus “' + r.name + '” beserta foto lokalnya?', [['yes', 'Hapus']]);
  confirmed.then((c) => { if (c) act('delete', { id: r.id }).then((result) => { if (result && screen === 'form' && !find(r.id)) goHome(); }); });
}
function deleteMany() {
  const ids = Array.from(selected);
  const anySynced = ids.some((id) => find(id) && synced(find(id)));
  const scope = anySynced ? ask('Hapus ' + ids.length + ' catatan?', 'Ada catatan tersinkron ke Rennevel.', [['here', 'Hapus dari HP saja'], ['both', 'Hapus dari HP & Rennevel']])
    : ask('Hapus ' + ids.length + ' catatan?', 'Catatan terpilih dan foto lokalnya akan dihapus.', [['here', 'Hapus']]);
  scope.then((s) => { if (s) act('delete-many', { ids, scope: s }).then((r) => { if (r) { selected.clear(); render(); } }); });
}

// ---- Sync ----
function remoteHtml(remote) {
  if (remote.deleted) return '<p class="error">Dihapus di Rennevel</p>';
  if (remote.detached) return '<p class="error">Dilepas dari Rennevel</p>';
  return '<strong>' + esc(remote.name) + '</strong><div class="muted">' + esc(remote.type) + ' · ' + esc(remote.status) + '</div><div>' +
    esc(remote.address) + '</div><div>' + esc(remote.vendorName) + '</div><div>' + esc((remote.phones || []).join(' / ')) + '</div>';
}
function syncHtml() {
  const s = state.sync || {};
  if (!s.loggedIn) {
    return '<h2>Sync Rennevel</h2><p class="muted">Masuk dengan akun Rennevel untuk menyinkronkan catatan.</p>' +
      (s.error ? '<p class="error">' + esc(s.error) + '</p>' : '') +
      '<label>Username<input id="sync-username" autocomplete="username"></label><label>Password<input id="sync-password" type="password" autocomplete="current-password"></label>' +
      '<button class="primary" data-act="sync-login">Masuk</button>';
  }
  const a = s.account || {};
  const conflicts = state.records.filter((r) => r.rennevelConflict);
  return '<h2>Sync Rennevel</h2><div class="card row">' + (a.avatarData ? '<img class="avatar" src="' + esc(a.avatarData) + '" alt="">' : '') +
    '<div><strong>' + esc(a.name || s.username) + '</strong><div class="muted">' + esc(a.email) + '</div></div><button data-act="account-refresh">Perbarui profil</button></div>' +
    '<label class="row"><input type="checkbox" id="sync-auto"' + (s.enabled ? ' checked' : '') + '> Sync otomatis</label>' +
    '<p>Status: ' + esc(s.status) + (s.lastSuccess ? ' · Terakhir berhasil ' + esc(new Date(s.lastSuccess).toLocaleString('id-ID')) : '') + '</p>' +
    (s.error ? '<p class="error">' + esc(s.error) + '</p>' : '') + (s.pendingDeletes ? '<p class="muted">' + s.pendingDeletes + ' penghapusan menunggu sinkronisasi</p>' : '') +
    '<div class="pair"><button class="primary" data-act="sync-now">Sinkronkan sekarang</button><button data-act="sync-logout">Keluar</button></div>' +
    (conflicts.length ? '<h3>Konflik</h3>' : '') + conflicts.map((r) => '<div class="card"><div class="pair"><div><div class="muted">Versi HP</div>' +
      remoteHtml({ name: r.name, type: r.type, status: r.status, address: r.address, vendorName: r.vendor, phones: r.phones }) + '</div><div><div class="muted">Versi Rennevel</div>' +
      (r.rennevelConflictRemote ? remoteHtml(r.rennevelConflictRemote) : '<p class="muted">Belum tersedia</p>') + '</div></div>' +
      '<div class="pair"><button data-act="resolve" data-choice="phone" data-id="' + esc(r.id) + '">Pakai versi HP</button><button data-act="resolve" data-choice="rennevel" data-id="' + esc(r.id) + '">Pakai versi Rennevel</button></div></div>').join('');
}

// ---- Settings ----
function settingsHtml() {
  const u = state.appUpdate || {};
  return '<h2>Pengaturan</h2><div class="card"><strong>Cadangan data</strong><p class="muted">Cadangkan secara berkala. Menghapus aplikasi juga menghapus data lokalnya.</p>' +
    '<button class="primary" data-act="export">Ekspor cadangan data & foto</button> <button data-act="restore">Pulihkan cadangan</button></div>' +
    '<div class="card"><label class="row"><input type="checkbox" id="startup-camera"' + (state.startupCamera ? ' checked' : '') + '> Buka kamera saat aplikasi dibuka</label></div>' +
    '<div class="card"><strong>Versi ' + esc(u.installedVersion) + '</strong>' + (u.checking ? '<p class="muted">Memeriksa pembaruan…</p>' : '') +
    (u.available ? '<p>Versi ' + esc(u.versionName) + ' tersedia (' + Math.round((u.sizeBytes || 0) / 1048576) + ' MB).</p><button class="primary" data-act="update-download">Unduh pembaruan</button> ' : '') +
    '<button data-act="update-check"' + (u.checking ? ' disabled' : '') + '>Periksa pembaruan</button></div><button class="danger" data-act="exit">Keluar aplikasi</button>';
}

function render() {
  const html = screen === 'form' && form ? formHtml() : screen === 'sync' ? syncHtml() : screen === 'settings' ? settingsHtml() : homeHtml();
  document.getElementById('screen').innerHTML = html;
  document.querySelectorAll('[data-tab]').forEach((b) => b.classList.toggle('active', b.dataset.tab === screen));
}
function theme(mode) { document.documentElement.dataset.theme = mode === 'dark' ? 'dark' : 'light'; }

const actions = {
  camera: () => act('camera'), gallery: () => act('photos'), location: () => act('location'), save, home: goHome,
  discard: () => ask('Buang draf?', 'Perubahan yang belum disimpan akan hilang.', [['yes', 'Buang draf']]).then((c) => { if (c) act('discard').then(goHome); }),
  'remove-photo': (el) => { form.photos.splice(Number(el.dataset.index), 1); render(); sendDraft(); },
  'add-phone': () => { form.phones.push(''); render(); },
  'remove-phone': (el) => { form.phones.splice(Number(el.dataset.index), 1); render(); sendDraft(); },
  resume: () => openForm(state.draft), edit: (el) => editRecord(find(el.dataset.id)), menu: (el) => recordMenu(find(el.dataset.id)),
  favorite: (el) => act('favorite', { id: el.dataset.id }), delete: (el) => deleteRecord(find(el.dataset.id)),
  phone: (el) => ask(el.dataset.number, '', [['whatsapp', 'WhatsApp'], ['call', 'Telepon'], ['copy', 'Salin nomor']]).then((kind) => { if (kind) act('phone', { number: el.dataset.number, kind }).then((r) => { if (r && kind === 'copy') toast('Nomor disalin'); }); }),
  'photo-export': (el) => ask('Simpan foto ke galeri?', '', [['yes', 'Simpan']]).then((c) => { if (c) act('photo-export', { path: el.dataset.path }); }),
  'status-many': () => chooseStatus('').then((s) => { if (s) act('status-many', { ids: Array.from(selected), status: s.status, reason: s.reason }).then((r) => { if (r) { selected.clear(); render(); } }); }),
  'delete-many': deleteMany, 'clear-selection': () => { selected.clear(); render(); },
  'sync-login': () => {
    const username = document.getElementById('sync-username').value.trim(), password = document.getElementById('sync-password').value;
    if (!username || !password) return toast('Isi username dan password Rennevel.', true);
    act('sync-login', { username, password }).then((r) => { if (r) toast('Login berhasil'); });
  },
  'account-refresh': () => act('account-refresh'), 'sync-now': () => act('sync-now').then((r) => { if (r) toast('Sinkronisasi dijadwalkan'); }),
  'sync-logout': () => ask('Keluar dari Rennevel?', 'Sync otomatis dimatikan.', [['yes', 'Keluar']]).then((c) => { if (c) act('sync-logout'); }),
  resolve: (el) => { const r = find(el.dataset.id); act('sync-resolve-conflict', { id: r.id, choice: el.dataset.choice, remote: r.rennevelConflictRemote }); },
  export: () => act('export'),
  restore: () => ask('Pulihkan cadangan?', 'Catatan dari ZIP ditambahkan sebagai salinan baru. Data yang ada tidak ditimpa.', [['yes', 'Pilih ZIP']]).then((c) => { if (c) act('restore'); }),
  'update-check': () => act('update-check'), 'update-download': () => act('update-download'), exit: () => request('exit'),
};

document.addEventListener('click', (event) => {
  const choice = event.target.closest('[data-choice]');
  if (choice && dialogDone && choice.closest('#dialog')) return dialogDone(Number(choice.dataset.choice));
  const tab = event.target.closest('[data-tab]');
  if (tab) {
    const next = tab.dataset.tab;
    if (next === 'new') return newRecord();
    if (screen === 'form') goHome();
    screen = next; render();
    return;
  }
  const el = event.target.closest('[data-act]');
  if (el && actions[el.dataset.act]) actions[el.dataset.act](el);
});
document.addEventListener('input', (event) => {
  const el = event.target;
  if (el.dataset.field && form) { form[el.dataset.field] = el.value; sendDraft(); }
  else if (el.dataset.phone && form) { form.phones[Number(el.dataset.phone)] = el.value; sendDraft(); }
  else if (el.id === 'search') { query = el.value; render(); const s = document.getElementById('search'); s.focus(); s.setSelectionRange(query.length, query.length); }
});
document.addEventListener('change', (event) => {
  const el = event.target;
  if (el.id === 'status-filter') { statusFilter = el.value; render(); }
  else if (el.id === 'type-filter') { typeFilter = el.value; render(); }
  else if (el.dataset.select) { if (el.checked) selected.add(el.dataset.select); else selected.delete(el.dataset.select); render(); }
  else if (el.id === 'sync-auto') act(el.checked ? 'sync-auto-enable' : 'sync-auto-disable');
  else if (el.id === 'startup-camera') act('startup-camera-setting', { enabled: el.checked }).then((r) => { if (r) { state.startupCamera = r.startupCamera; render(); } });
});

window.addEventListener('native-result', (event) => {
  const detail = event.detail, waiting = pending.get(detail.token);
  if (!waiting) return;
  pending.delete(detail.token);
  if ('error' in detail) waiting.reject(new Error(detail.error)); else waiting.resolve(detail.result);
});
window.addEventListener('native-state', (event) => {
  Object.assign(state, event.detail);
  theme(state.systemTheme);
  Array.from(selected).forEach((id) => { if (!find(id)) selected.delete(id); });
  // The app opened the form (startup camera) or changed the draft (photos, facing, location).
  if (state.screen === 'form' && screen !== 'form') openForm(state.draft || {});
  else if (screen === 'form' && state.draft && (state.draft.id || '') === (form.id || '') && !sameForm(form, state.draft)) { form = Object.assign(form, state.draft); render(); }
  else render();
});
window.addEventListener('native-error', (event) => toast(event.detail.message, true));
window.addEventListener('native-success', (event) => toast(event.detail.message));
window.addEventListener('native-location', (event) => {
  if (!form) return;
  form.location = event.detail.location;
  if ('address' in event.detail) form.address = event.detail.address;
  document.querySelectorAll('[data-field="location"],[data-field="address"]').forEach((el) => { el.value = form[el.dataset.field] || ''; });
});
window.addEventListener('native-location-status', (event) => {
  locationNote = event.detail.message;
  const note = document.getElementById('location-note');
  if (note) note.textContent = locationNote;
});
window.addEventListener('native-app-update', (event) => {
  state.appUpdate = event.detail;
  if (event.detail.manual) toast(event.detail.error || (event.detail.available ? 'Versi ' + event.detail.versionName + ' tersedia.' : 'Aplikasi sudah versi terbaru.'), !!event.detail.error);
  if (screen === 'settings') render();
});
window.addEventListener('native-sync-complete', (event) => { state.sync = event.detail; toast('Sinkronisasi selesai'); if (screen === 'sync') render(); });
window.addEventListener('native-photo-export', (event) => toast(event.detail.success ? event.detail.count + ' foto tersimpan' : 'Foto belum tersimpan', !event.detail.success));
window.addEventListener('native-system-theme', (event) => theme(event.detail.mode));

// The system back: from the form the draft stays and home shows; elsewhere home; from home the app closes.
window.goBack = function () {
  if (dialogDone) return dialogDone(-1);
  if (screen === 'form') goHome();
  else if (screen !== 'home') { screen = 'home'; render(); }
  else request('exit');
};
