t.js
