// The carpool app's local backend: the real Parse Server (PostgreSQL + PostGIS) with the settings the
// app's res/values name, the cloud-code stand-ins (cloud/main.js), the Google Directions stand-in
// below, and the seed rows a fresh database needs (seed.json).
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const geo = require('./geo');

const PUERTO = 1337;
const URL = `http://localhost:${PUERTO}/parse`;

const api = new ParseServer({
  appId: 'carpool',
  clientKey: 'carpool-client-key',
  masterKey: 'carpool-master-key',
  masterKeyIps: ['127.0.0.1', '::1'],
  databaseURI: process.env.DATABASE_URI || 'postgres://carpool:carpool@127.0.0.1:54320/carpool',
  cloud: path.join(__dirname, 'cloud/main.js'),
  serverURL: URL,
  publicServerURL: URL,
  filesAdapter: new FSFilesAdapter(),
  fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
});

// Stand-in for Google's Directions API (XML): a straight path from origin to destination cut into
// steps, each with its start, end, distance and a duration at a set average speed.
function directions(req, res) {
  const [lat1, lng1] = String(req.query.origin).split(',').map(Number);
  const [lat2, lng2] = String(req.query.destination).split(',').map(Number);
  if ([lat1, lng1, lat2, lng2].some(Number.isNaN)) {
    return res.type('application/xml').send('<DirectionsResponse><status>INVALID_REQUEST</status></DirectionsResponse>');
  }
  const metros = geo.distanciaMetros(lat1, lng1, lat2, lng2);
  const pasos = Math.min(10, Math.max(1, Math.ceil(metros / 1000)));
  const punto = (i) => [lat1 + ((lat2 - lat1) * i) / pasos, lng1 + ((lng2 - lng1) * i) / pasos];
  const ubicacion = (tag, [lat, lng]) => `<${tag}><lat>${lat.toFixed(7)}</lat><lng>${lng.toFixed(7)}</lng></${tag}>`;
  const medida = (m) => {
    const s = geo.duracionSegundos(m);
    return `<duration><value>${s}</value><text>${geo.textoDuracion(s)}</text></duration>` +
      `<distance><value>${m}</value><text>${geo.textoDistancia(m)}</text></distance>`;
  };
  let xml = '';
  for (let i = 0; i < pasos; i++) {
    const m = geo.distanciaMetros(...punto(i), ...punto(i + 1));
    xml += `<step><travel_mode>${String(req.query.mode || 'driving').toUpperCase()}</travel_mode>` +
      ubicacion('start_location', punto(i)) + ubicacion('end_location', punto(i + 1)) + medida(m) + '</step>';
  }
  res.type('application/xml').send('<?xml version="1.0" encoding="UTF-8"?><DirectionsResponse><status>OK</status><route><leg>' +
    xml + medida(metros) + ubicacion('start_location', punto(0)) + ubicacion('end_location', punto(pasos)) +
    '</leg></route></DirectionsResponse>');
}

// A fresh database gets one row of each class in seed.json.
async function sembrar() {
  const Parse = require('parse/node');
  Parse.initialize('carpool', undefined, 'carpool-master-key');
  Parse.serverURL = URL;
  const semillas = require('./seed.json');
  for (const clase of Object.keys(semillas)) {
    if (!(await new Parse.Query(clase).first({ useMasterKey: true }))) {
      await new Parse.Object(clase, semillas[clase]).save(null, { useMasterKey: true });
    }
  }
  // PostgreSQL answers a query that names a column not yet made with no rows at all (MongoDB only finds
  // no match there): the route search names all five stops of a Ruta, so a Ruta saved and deleted at
  // once makes their columns.
  const parada = new Parse.Object('Parada');
  parada.id = 'ninguna';
  const ruta = new Parse.Object('Ruta');
  ['origen', 'escala1', 'escala2', 'escala3', 'destino'].forEach((clave) => ruta.set(clave, parada));
  await ruta.save(null, { useMasterKey: true });
  await ruta.destroy({ useMasterKey: true });
}

(async () => {
  await api.start();
  const app = express();
  app.get('/maps/api/directions/xml', directions);
  app.use('/parse', api.app);
  app.listen(PUERTO, '127.0.0.1', async () => {
    await sembrar();
    console.log(`parse-server listo en ${URL}`);
  });
})();
