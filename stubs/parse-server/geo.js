// Stand-in arithmetic for Google's Distance Matrix and Directions: great-circle distance between two
// points and a travel time at a set average speed. Used by cloud/main.js and index.js.
const RADIO_TIERRA_M = 6371000;
const VELOCIDAD_MEDIA_KMH = 40;

function distanciaMetros(lat1, lng1, lat2, lng2) {
  const rad = (g) => (g * Math.PI) / 180;
  const a = Math.sin(rad(lat2 - lat1) / 2) ** 2 +
    Math.cos(rad(lat1)) * Math.cos(rad(lat2)) * Math.sin(rad(lng2 - lng1) / 2) ** 2;
  return Math.round(2 * RADIO_TIERRA_M * Math.asin(Math.sqrt(a)));
}

function duracionSegundos(metros) {
  return Math.round(metros / (VELOCIDAD_MEDIA_KMH * 1000 / 3600));
}

function textoDistancia(metros) {
  return metros < 1000 ? metros + ' m' : (metros / 1000).toFixed(1) + ' km';
}

function textoDuracion(segundos) {
  const min = Math.max(1, Math.round(segundos / 60));
  return min < 60 ? min + ' min' : Math.floor(min / 60) + ' h ' + (min % 60) + ' min';
}

module.exports = { distanciaMetros, duracionSegundos, textoDistancia, textoDuracion };
