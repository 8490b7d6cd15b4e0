// Stand-in for the maker's cloud code, as far as the app calls it. Google's Distance Matrix and the
// Stripe billing service can't be had here: their functions below compute locally, and no money moves.
const geo = require('../geo');

// Stand-in for Google's Distance Matrix: great-circle distance and a duration at a set average speed,
// answered in the Distance Matrix shape as the JSON text the app parses.
Parse.Cloud.define('distance_matrix', (request) => {
  const p = request.params;
  const metros = geo.distanciaMetros(p.lat_origen, p.lng_origen, p.lat_destino, p.lng_destino);
  const segundos = geo.duracionSegundos(metros);
  const elemento = {
    status: 'OK',
    distance: { text: geo.textoDistancia(metros), value: metros },
    duration: { text: geo.textoDuracion(segundos), value: segundos },
  };
  return { text: JSON.stringify({ status: 'OK', rows: [{ elements: [elemento] }] }) };
});

// Stripe stand-in: customers and their cards are kept in the class StripeCustomer (master key only).
const aleatorio = () => Math.random().toString(36).slice(2, 12);

async function clienteStripe(customerId) {
  const cliente = await new Parse.Query('StripeCustomer').equalTo('customerId', customerId).first({ useMasterKey: true });
  if (!cliente) throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'No such customer: ' + customerId);
  return cliente;
}

// Stripe stand-in: creates a customer for the e-mail.
Parse.Cloud.define('createStripeCustomer', async (request) => {
  const cliente = new Parse.Object('StripeCustomer', { customerId: 'cus_' + aleatorio(), email: request.params.email, sources: [] });
  cliente.setACL(new Parse.ACL());
  await cliente.save(null, { useMasterKey: true });
  return { id: cliente.get('customerId'), email: cliente.get('email') };
});

// Stripe stand-in: adds the card of a client token ("tok_<last4>_...") to the customer.
Parse.Cloud.define('createStripeSource', async (request) => {
  const cliente = await clienteStripe(request.params.customer_id);
  const token = /^tok_(\d{4})_/.exec(request.params.cardToken || '');
  if (!token) throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'No such token: ' + request.params.cardToken);
  const tarjeta = { id: 'card_' + aleatorio(), last4: token[1] };
  cliente.add('sources', tarjeta);
  if (!cliente.get('defaultSource')) cliente.set('defaultSource', tarjeta.id);
  await cliente.save(null, { useMasterKey: true });
  return tarjeta;
});

// Stripe stand-in: makes one of the customer's cards the default one.
Parse.Cloud.define('updateStripeCustomerDefaultSource', async (request) => {
  const cliente = await clienteStripe(request.params.customer_id);
  if (!cliente.get('sources').some((t) => t.id === request.params.source_id)) {
    throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'No such source: ' + request.params.source_id);
  }
  cliente.set('defaultSource', request.params.source_id);
  await cliente.save(null, { useMasterKey: true });
  return { id: cliente.get('customerId'), default_source: request.params.source_id };
});

// Stripe stand-in: a charge always answers unpaid (an error); nothing is charged.
Parse.Cloud.define('createStripeCharge', () => {
  throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'Cargo no realizado: el servicio de pagos de prueba no cobra');
});

// Keeps the driver's ratingSuma and average rating from all the ratings they have received.
Parse.Cloud.afterSave('UserCommentRating', async (request) => {
  const conductor = request.object.get('conductor');
  if (!conductor) return;
  const calificaciones = await new Parse.Query('UserCommentRating').equalTo('conductor', conductor).findAll({ useMasterKey: true });
  const suma = calificaciones.reduce((s, c) => s + (c.get('rating') || 0), 0);
  conductor.set('ratingSuma', suma);
  conductor.set('rating', suma / calificaciones.length);
  await conductor.save(null, { useMasterKey: true });
});

// Parse on MongoDB matches nothing for an empty $in, but the PostgreSQL adapter reads it as
// "field IS NULL": a route search with no stop near one of its points then listed every route
// lacking a stop. So on Ruta an $or branch with an empty $in is dropped, and a query left with
// nothing that can match asks for a missing objectId, which matches nothing.
Parse.Cloud.beforeFind('Ruta', (request) => {
  let where = request.query.toJSON().where;
  const inVacio = (w) => Object.values(w).some((c) => c && Array.isArray(c.$in) && c.$in.length === 0);
  if (where.$or) where.$or = where.$or.filter((rama) => !inVacio(rama));
  if (inVacio(where) || (where.$or && where.$or.length === 0)) where = { objectId: { $exists: false } };
  request.query.withJSON({ where });
});
