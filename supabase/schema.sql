-- Bizia: the app's own server-side logic (PostgreSQL 15, as on hosted Supabase).
-- Tables whose columns are the app's @Serializable row classes, row-level security keeping each
-- shop's rows to that shop's active members, the new-user profile trigger, the notification
-- triggers, and every function the app calls with rpc(...).
-- Expects the platform part first: schema auth with auth.users and auth.uid(), roles anon and
-- authenticated, extension pgcrypto. Timestamps are timestamptz; connections should use TimeZone
-- UTC (as hosted Supabase does), since the app reads server times as UTC.

-- ── Shops and profiles ───────────────────────────────────────────────────────────────────────

create table public.shops (
  id uuid primary key default gen_random_uuid(),
  name text not null,
  join_code text not null unique,
  phone text not null default '',
  address text not null default '',
  payment_details text not null default '',
  logo_url text,
  invoice_counter integer not null default 0,   -- last invoice number given in this shop
  order_counter integer not null default 0,     -- last custom order number given in this shop
  created_at timestamptz not null default now()
);

create table public.profiles (
  id uuid primary key references auth.users(id) on delete cascade,
  full_name text not null default '',
  email text,
  shop_id uuid references public.shops(id) on delete set null,
  role text not null default 'ASSISTANT' check (role in ('ADMIN', 'CEO', 'MANAGER', 'ASSISTANT')),
  status text not null default 'pending' check (status in ('pending', 'active', 'disabled')),
  created_at timestamptz not null default now()
);
create index profiles_shop_idx on public.profiles(shop_id);

-- Helpers for policies and functions. SECURITY DEFINER so reading profiles here does not recurse
-- into the profiles policies. Only an active member has a shop and a role here.
create function public.my_shop_id() returns uuid
language sql stable security definer set search_path = public as $$
  select shop_id from profiles where id = auth.uid() and status = 'active'
$$;

create function public.my_role() returns text
language sql stable security definer set search_path = public as $$
  select role from profiles where id = auth.uid() and status = 'active'
$$;

create function public.is_shop_admin() returns boolean
language sql stable security definer set search_path = public as $$
  select coalesce(my_role() in ('ADMIN', 'CEO'), false)
$$;

-- [t >= a, t < b), a null bound being open.
create function public.in_range(t timestamptz, a timestamptz, b timestamptz) returns boolean
language sql immutable as $$
  select t >= coalesce(a, '-infinity') and t < coalesce(b, 'infinity')
$$;

-- Every new auth user gets a profile, named from the sign-up data.
create function public.handle_new_user() returns trigger
language plpgsql security definer set search_path = public as $$
begin
  insert into profiles (id, full_name, email)
  values (new.id, coalesce(new.raw_user_meta_data ->> 'full_name', ''), new.email);
  return new;
end $$;

create trigger on_auth_user_created after insert on auth.users
  for each row execute function public.handle_new_user();

-- Through the API a member may change only their own name; shop, role and status change only by
-- an ADMIN/CEO of that shop (or inside this file's SECURITY DEFINER functions).
create function public.guard_profile_update() returns trigger
language plpgsql as $$
begin
  if current_user = 'authenticated'
     and (new.id, new.shop_id, new.role, new.status) is distinct from (old.id, old.shop_id, old.role, old.status)
     and not (is_shop_admin() and old.shop_id = my_shop_id() and new.shop_id = old.shop_id and new.id = old.id) then
    raise exception 'Only an admin of this business can change a member''s role or access.' using errcode = '42501';
  end if;
  return new;
end $$;

create trigger profiles_guard before update on public.profiles
  for each row execute function public.guard_profile_update();

-- create_shop(shop_name): a new shop with a unique join code, the caller its active ADMIN.
-- Returns the join code.
create function public.create_shop(shop_name text) returns text
language plpgsql security definer set search_path = public as $$
declare
  v_code text;
  v_shop uuid;
begin
  if auth.uid() is null then raise exception 'Please sign in first.' using errcode = '42501'; end if;
  if coalesce(trim(shop_name), '') = '' then raise exception 'Enter a business name.'; end if;
  if my_shop_id() is not null then raise exception 'You already belong to a business.'; end if;
  loop
    v_code := upper(substr(md5(gen_random_uuid()::text), 1, 6));
    exit when not exists (select 1 from shops where join_code = v_code);
  end loop;
  insert into shops (name, join_code) values (trim(shop_name), v_code) returning id into v_shop;
  update profiles set shop_id = v_shop, role = 'ADMIN', status = 'active' where id = auth.uid();
  return v_code;
end $$;

-- join_shop(code): the caller becomes a pending ASSISTANT of that shop, waiting for approval.
-- Returns 'pending', 'already_member' (already active in a shop) or 'not_found'.
create function public.join_shop(code text) returns text
language plpgsql security definer set search_path = public as $$
declare
  v_shop uuid;
begin
  if auth.uid() is null then raise exception 'Please sign in first.' using errcode = '42501'; end if;
  select id into v_shop from shops where join_code = upper(trim(code));
  if v_shop is null then return 'not_found'; end if;
  if my_shop_id() is not null then return 'already_member'; end if;
  update profiles set shop_id = v_shop, role = 'ASSISTANT', status = 'pending' where id = auth.uid();
  return 'pending';
end $$;

-- delete_own_account(): {ok, reason, message}. The last ADMIN/CEO of a shop that still has other
-- (active or pending) members is refused; a shop left with no one is deleted with its data.
create function public.delete_own_account() returns json
language plpgsql security definer set search_path = public as $$
declare
  p profiles;
begin
  select * into p from profiles where id = auth.uid();
  if auth.uid() is null then
    return json_build_object('ok', false, 'reason', 'not_signed_in', 'message', 'Please sign in first.');
  end if;
  if p.shop_id is not null and p.status = 'active' and p.role in ('ADMIN', 'CEO')
     and not exists (select 1 from profiles where shop_id = p.shop_id and id <> p.id
                     and status = 'active' and role in ('ADMIN', 'CEO')) then
    if exists (select 1 from profiles where shop_id = p.shop_id and id <> p.id and status <> 'disabled') then
      return json_build_object('ok', false, 'reason', 'last_admin', 'message',
        'You are the only admin of this business. Make another member an admin before deleting your account.');
    end if;
    delete from shops where id = p.shop_id;
  end if;
  delete from auth.users where id = auth.uid();
  return json_build_object('ok', true, 'reason', null, 'message', null);
end $$;

-- ── Notifications ────────────────────────────────────────────────────────────────────────────

-- One row per event in a shop, addressed to the roles in target_roles.
create table public.notifications (
  id uuid primary key default gen_random_uuid(),
  shop_id uuid not null references public.shops(id) on delete cascade,
  type text not null,                       -- 'join_request' | 'low_stock'
  title text not null,
  body text not null default '',
  target_roles text[] not null,
  created_at timestamptz not null default now()
);
create index notifications_shop_idx on public.notifications(shop_id, created_at);

-- A user's read mark on a notification (ReadInsert).
create table public.notification_reads (
  notification_id uuid not null references public.notifications(id) on delete cascade,
  user_id uuid not null default auth.uid() references auth.users(id) on delete cascade,
  created_at timestamptz not null default now(),
  primary key (notification_id, user_id)
);

-- A member asking to join a shop tells its ADMIN and CEO.
create function public.notify_join_request() returns trigger
language plpgsql security definer set search_path = public as $$
begin
  if new.status = 'pending' and new.shop_id is not null
     and (tg_op = 'INSERT' or old.shop_id is distinct from new.shop_id or old.status <> 'pending') then
    insert into notifications (shop_id, type, title, body, target_roles)
    values (new.shop_id, 'join_request', 'New join request',
            coalesce(nullif(new.full_name, ''), new.email, 'Someone') || ' asked to join your business.',
            array['ADMIN', 'CEO']);
  end if;
  return null;
end $$;

create trigger profiles_join_request after insert or update of shop_id, status on public.profiles
  for each row execute function public.notify_join_request();

-- ── Expenses ─────────────────────────────────────────────────────────────────────────────────

create table public.expenses (
  id uuid primary key default gen_random_uuid(),
  shop_id uuid not null default public.my_shop_id() references public.shops(id) on delete cascade,
  category text not null default 'Other',
  description text not null default '',
  amount numeric(12, 2) not null check (amount > 0),
  payment_method text not null default 'M-Pesa',
  created_by uuid default auth.uid(),
  created_at timestamptz not null default now()
);
create index expenses_shop_idx on public.expenses(shop_id, created_at);

-- ── Products: one row per colour/size variant, carrying its style's fields ───────────────────

create table public.products (
  id uuid primary key default gen_random_uuid(),
  shop_id uuid not null default public.my_shop_id() references public.shops(id) on delete cascade,
  sku text not null default '',
  product text not null default '',
  category text not null default '',
  design text not null default '',
  color text not null default '',
  size text not null default '',
  photo_url text not null default '',
  selling_price numeric(12, 2) not null default 0,
  cost_price numeric(12, 2) not null default 0,
  quantity integer not null default 0 check (quantity >= 0),
  min_stock_level integer not null default 0,
  notes text not null default '',
  created_at timestamptz not null default now(),
  unique (shop_id, product, category, design, color, size)
);

-- "Product / design / colour / size", the label a sale keeps.
create function public.variant_label(p public.products) returns text
language sql immutable as $$
  select concat_ws(' / ', p.product, nullif(p.design, ''), nullif(p.color, ''), nullif(p.size, ''))
$$;

create function public.require_shop() returns uuid
language plpgsql stable security definer set search_path = public as $$
declare
  v_shop uuid := my_shop_id();
begin
  if v_shop is null then
    raise exception 'You are not an active member of a business.' using errcode = '42501';
  end if;
  return v_shop;
end $$;

-- add_variants: adds the style's variants (p_variants: [{color, size, qty, photo_url}]); a variant
-- the style already has gets the quantity added.
create function public.add_variants(p_product text, p_category text, p_design text, p_selling numeric,
  p_cost numeric, p_min integer, p_notes text, p_variants jsonb) returns void
language plpgsql security definer set search_path = public as $$
declare
  v_shop uuid := require_shop();
  v jsonb;
begin
  if coalesce(trim(p_product), '') = '' then raise exception 'Enter a product name.'; end if;
  if jsonb_typeof(p_variants) is distinct from 'array' or jsonb_array_length(p_variants) = 0 then
    raise exception 'Add at least one variant.';
  end if;
  if exists (select 1 from jsonb_array_elements(p_variants) e where coalesce((e ->> 'qty')::integer, 0) < 0) then
    raise exception 'Quantity cannot be negative.';
  end if;
  for v in select e from jsonb_array_elements(p_variants) e loop
    insert into products (shop_id, sku, product, category, design, color, size, photo_url,
                          selling_price, cost_price, quantity, min_stock_level, notes)
    values (v_shop,
            upper(regexp_replace(concat_ws('-', left(trim(p_product), 3), nullif(trim(p_design), ''),
                  nullif(trim(v ->> 'color'), ''), nullif(trim(v ->> 'size'), '')), '[^A-Za-z0-9-]+', '', 'g')),
            trim(p_product), trim(coalesce(p_category, '')), trim(coalesce(p_design, '')),
            trim(coalesce(v ->> 'color', '')), trim(coalesce(v ->> 'size', '')), coalesce(v ->> 'photo_url', ''),
            coalesce(p_selling, 0), coalesce(p_cost, 0), coalesce((v ->> 'qty')::integer, 0),
            coalesce(p_min, 0), coalesce(p_notes, ''))
    on conflict (shop_id, product, category, design, color, size) do update
      set quantity = products.quantity + excluded.quantity,
          photo_url = coalesce(nullif(excluded.photo_url, ''), products.photo_url),
          selling_price = excluded.selling_price, cost_price = excluded.cost_price,
          min_stock_level = excluded.min_stock_level, notes = excluded.notes;
  end loop;
end $$;

-- update_style: the style-level fields of every variant of (product, category, design).
create function public.update_style(p_product text, p_category text, p_design text, p_selling numeric,
  p_cost numeric, p_min integer, p_notes text) returns void
language plpgsql security definer set search_path = public as $$
begin
  update products set selling_price = p_selling, cost_price = p_cost, min_stock_level = p_min,
                      notes = coalesce(p_notes, '')
  where shop_id = require_shop() and product = p_product and category = p_category and design = p_design;
  if not found then raise exception 'Style not found.'; end if;
end $$;

-- update_colour_photo: one colour's photo on all that style's variants.
create function public.update_colour_photo(p_product text, p_category text, p_design text, p_color text,
  p_url text) returns void
language plpgsql security definer set search_path = public as $$
begin
  update products set photo_url = coalesce(p_url, '')
  where shop_id = require_shop() and product = p_product and category = p_category
    and design = p_design and color = p_color;
  if not found then raise exception 'Colour not found.'; end if;
end $$;

create function public.set_variant_quantity(p_product_id uuid, p_quantity integer) returns void
language plpgsql security definer set search_path = public as $$
begin
  if p_quantity is null or p_quantity < 0 then raise exception 'Quantity cannot be negative.'; end if;
  update products set quantity = p_quantity where id = p_product_id and shop_id = require_shop();
  if not found then raise exception 'Variant not found.'; end if;
end $$;

create function public.restock_variant(p_product_id uuid, p_add integer) returns void
language plpgsql security definer set search_path = public as $$
begin
  if p_add is null or p_add <= 0 then raise exception 'Enter a quantity greater than zero.'; end if;
  update products set quantity = quantity + p_add where id = p_product_id and shop_id = require_shop();
  if not found then raise exception 'Variant not found.'; end if;
end $$;

-- delete_variant: 'ok' or 'not_found'. Its sales keep their sku and label.
create function public.delete_variant(p_product_id uuid) returns text
language plpgsql security definer set search_path = public as $$
begin
  delete from products where id = p_product_id and shop_id = my_shop_id();
  return case when found then 'ok' else 'not_found' end;
end $$;

-- ── Sales ────────────────────────────────────────────────────────────────────────────────────

create table public.sales (
  id uuid primary key default gen_random_uuid(),
  shop_id uuid not null references public.shops(id) on delete cascade,
  product_id uuid references public.products(id) on delete set null,
  sku text not null default '',
  item_label text not null default '',
  quantity integer not null check (quantity > 0),
  unit_price numeric(12, 2) not null default 0,
  unit_cost numeric(12, 2) not null default 0,   -- the variant's cost price when sold
  discount numeric(12, 2) not null default 0,
  total numeric(12, 2) not null default 0,
  payment_method text not null default 'M-Pesa',
  channel text not null default 'Walk-in',
  voided boolean not null default false,
  voided_at timestamptz,
  voided_by uuid,
  created_by uuid default auth.uid(),
  created_at timestamptz not null default now()
);
create index sales_shop_idx on public.sales(shop_id, created_at);

-- record_sale: 'ok', or 'no_shop' | 'invalid_quantity' | 'not_found' | 'insufficient_stock' |
-- 'invalid_discount' (discount below 0 or above the price of the items).
create function public.record_sale(p_product_id uuid, p_quantity integer, p_discount numeric,
  p_payment text, p_channel text) returns text
language plpgsql security definer set search_path = public as $$
declare
  v_shop uuid := my_shop_id();
  v products;
  v_gross numeric;
  v_discount numeric := coalesce(p_discount, 0);
begin
  if v_shop is null then return 'no_shop'; end if;
  if p_quantity is null or p_quantity <= 0 then return 'invalid_quantity'; end if;
  select * into v from products where id = p_product_id and shop_id = v_shop for update;
  if not found then return 'not_found'; end if;
  if v.quantity < p_quantity then return 'insufficient_stock'; end if;
  v_gross := v.selling_price * p_quantity;
  if v_discount < 0 or v_discount > v_gross then return 'invalid_discount'; end if;
  update products set quantity = quantity - p_quantity where id = v.id;
  insert into sales (shop_id, product_id, sku, item_label, quantity, unit_price, unit_cost, discount, total,
                     payment_method, channel)
  values (v_shop, v.id, v.sku, variant_label(v), p_quantity, v.selling_price, v.cost_price, v_discount,
          v_gross - v_discount, coalesce(nullif(p_payment, ''), 'M-Pesa'), coalesce(nullif(p_channel, ''), 'Walk-in'));
  return 'ok';
end $$;

-- void_sale: marks the sale voided and puts its stock back. 'ok', or 'not_allowed' (ASSISTANT),
-- 'not_found', 'already_voided'.
create function public.void_sale(p_sale_id uuid) returns text
language plpgsql security definer set search_path = public as $$
declare
  s sales;
begin
  if my_role() is null then return 'not_found'; end if;
  if my_role() = 'ASSISTANT' then return 'not_allowed'; end if;
  select * into s from sales where id = p_sale_id and shop_id = my_shop_id() for update;
  if not found then return 'not_found'; end if;
  if s.voided then return 'already_voided'; end if;
  update sales set voided = true, voided_at = now(), voided_by = auth.uid() where id = s.id;
  update products set quantity = quantity + s.quantity where id = s.product_id;
  return 'ok';
end $$;

-- A sale that brings its variant down to its minimum stock tells ADMIN, CEO and MANAGER.
create function public.notify_low_stock() returns trigger
language plpgsql security definer set search_path = public as $$
declare
  v products;
begin
  select * into v from products where id = new.product_id;
  if found and v.quantity <= v.min_stock_level and v.quantity + new.quantity > v.min_stock_level then
    insert into notifications (shop_id, type, title, body, target_roles)
    values (new.shop_id, 'low_stock', 'Low stock',
            variant_label(v) || ': ' || v.quantity || ' left (minimum ' || v.min_stock_level || ').',
            array['ADMIN', 'CEO', 'MANAGER']);
  end if;
  return null;
end $$;

create trigger sales_low_stock after insert on public.sales
  for each row execute function public.notify_low_stock();

-- ── Dashboard and reports (non-voided sales of the caller's shop; ranges are [since, until)) ──

create function public.dashboard_summary_compare(p_since timestamptz, p_until timestamptz,
  p_prev_since timestamptz, p_prev_until timestamptz)
returns table (total_sales numeric, total_cost numeric, total_expenses numeric, sales_count bigint,
  inventory_value numeric, low_stock_count bigint, prev_sales numeric, prev_cost numeric,
  prev_expenses numeric, prev_count bigint)
language sql stable set search_path = public as $$
  select coalesce(sum(s.total) filter (where in_range(s.created_at, p_since, p_until)), 0),
         coalesce(sum(s.unit_cost * s.quantity) filter (where in_range(s.created_at, p_since, p_until)), 0),
         (select coalesce(sum(e.amount), 0) from expenses e
           where e.shop_id = my_shop_id() and in_range(e.created_at, p_since, p_until)),
         count(*) filter (where in_range(s.created_at, p_since, p_until)),
         (select coalesce(sum(p.quantity * p.cost_price), 0) from products p where p.shop_id = my_shop_id()),
         (select count(*) from products p where p.shop_id = my_shop_id() and p.quantity <= p.min_stock_level),
         coalesce(sum(s.total) filter (where in_range(s.created_at, p_prev_since, p_prev_until)), 0),
         coalesce(sum(s.unit_cost * s.quantity) filter (where in_range(s.created_at, p_prev_since, p_prev_until)), 0),
         (select coalesce(sum(e.amount), 0) from expenses e
           where e.shop_id = my_shop_id() and in_range(e.created_at, p_prev_since, p_prev_until)),
         count(*) filter (where in_range(s.created_at, p_prev_since, p_prev_until))
  from sales s
  where s.shop_id = my_shop_id() and not s.voided
$$;

-- The last 7 days, today included, oldest first; day as 'YYYY-MM-DD'.
create function public.sales_last_7_days() returns table (day text, total numeric)
language sql stable set search_path = public as $$
  select to_char(d.day, 'YYYY-MM-DD'),
         coalesce((select sum(s.total) from sales s
                   where s.shop_id = my_shop_id() and not s.voided
                     and s.created_at >= d.day and s.created_at < d.day + 1), 0)
  from (select current_date - i as day from generate_series(6, 0, -1) i) d
  order by d.day
$$;

create function public.sales_by_channel(p_since timestamptz, p_until timestamptz)
returns table (channel text, total numeric, "count" bigint)
language sql stable set search_path = public as $$
  select s.channel, sum(s.total), count(*)
  from sales s
  where s.shop_id = my_shop_id() and not s.voided and in_range(s.created_at, p_since, p_until)
  group by s.channel
  order by 2 desc
$$;

-- The last p_months months, this one included, oldest first; month as 'YYYY-MM'.
create function public.sales_by_month(p_months integer) returns table (month text, total numeric)
language sql stable set search_path = public as $$
  select to_char(m.start, 'YYYY-MM'),
         coalesce((select sum(s.total) from sales s
                   where s.shop_id = my_shop_id() and not s.voided
                     and s.created_at >= m.start and s.created_at < m.start + interval '1 month'), 0)
  from (select date_trunc('month', now()) - i * interval '1 month' as start
        from generate_series(greatest(coalesce(p_months, 6), 1) - 1, 0, -1) i) m
  order by m.start
$$;

create function public.report_top_sellers(p_from timestamptz, p_to timestamptz)
returns table (item_label text, sku text, product_id uuid, units_sold bigint, revenue numeric, profit numeric)
language sql stable set search_path = public as $$
  select max(s.item_label), s.sku, s.product_id, sum(s.quantity)::bigint, sum(s.total),
         sum(s.total - s.unit_cost * s.quantity)
  from sales s
  where s.shop_id = my_shop_id() and not s.voided and in_range(s.created_at, p_from, p_to)
  group by s.sku, s.product_id
  order by 4 desc, 5 desc
$$;

-- In-stock variants that sold least in the period.
create function public.report_slow_movers(p_from timestamptz, p_to timestamptz)
returns table (sku text, item_label text, quantity integer, units_sold bigint, stock_value numeric)
language sql stable set search_path = public as $$
  select p.sku, variant_label(p), p.quantity, coalesce(sum(s.quantity), 0)::bigint, p.quantity * p.cost_price
  from products p
  left join sales s on s.product_id = p.id and not s.voided and in_range(s.created_at, p_from, p_to)
  where p.shop_id = my_shop_id() and p.quantity > 0
  group by p.id
  order by 4, 5 desc
  limit 20
$$;

create function public.report_profit_loss(p_from timestamptz, p_to timestamptz)
returns table (revenue numeric, cost_of_goods numeric, gross_profit numeric, total_expenses numeric,
  net_profit numeric, transactions bigint)
language sql stable set search_path = public as $$
  select s.rev, s.cogs, s.rev - s.cogs, e.amount, s.rev - s.cogs - e.amount, s.n
  from (select coalesce(sum(total), 0) as rev, coalesce(sum(unit_cost * quantity), 0) as cogs, count(*) as n
        from sales where shop_id = my_shop_id() and not voided and in_range(created_at, p_from, p_to)) s,
       (select coalesce(sum(amount), 0) as amount
        from expenses where shop_id = my_shop_id() and in_range(created_at, p_from, p_to)) e
$$;

create function public.report_expenses_by_category(p_from timestamptz, p_to timestamptz)
returns table (category text, total numeric)
language sql stable set search_path = public as $$
  select e.category, sum(e.amount)
  from expenses e
  where e.shop_id = my_shop_id() and in_range(e.created_at, p_from, p_to)
  group by e.category
  order by 2 desc
$$;

-- ── Invoices ─────────────────────────────────────────────────────────────────────────────────

-- total is the balance due: subtotal - discount - deposit (payments raise deposit).
create table public.invoices (
  id uuid primary key default gen_random_uuid(),
  shop_id uuid not null default public.my_shop_id() references public.shops(id) on delete cascade,
  invoice_no text not null,
  customer_name text not null default '',
  customer_phone text not null default '',
  status text not null default 'unpaid',
  due_date date,
  notes text not null default '',
  subtotal numeric(12, 2) not null default 0,
  discount numeric(12, 2) not null default 0,
  deposit numeric(12, 2) not null default 0,
  total numeric(12, 2) not null default 0,
  created_by uuid default auth.uid(),
  created_at timestamptz not null default now(),
  unique (shop_id, invoice_no)
);

create table public.invoice_items (
  id uuid primary key default gen_random_uuid(),
  shop_id uuid not null references public.shops(id) on delete cascade,
  invoice_id uuid not null references public.invoices(id) on delete cascade,
  description text not null,
  quantity integer not null check (quantity > 0),
  unit_price numeric(12, 2) not null default 0,
  line_total numeric(12, 2) not null default 0,
  created_at timestamptz not null default now()
);
create index invoice_items_invoice_idx on public.invoice_items(invoice_id);

create table public.invoice_payments (
  id uuid primary key default gen_random_uuid(),
  shop_id uuid not null references public.shops(id) on delete cascade,
  invoice_id uuid not null references public.invoices(id) on delete cascade,
  amount numeric(12, 2) not null check (amount > 0),
  notes text not null default '',
  created_by uuid default auth.uid(),
  created_at timestamptz not null default now()
);
create index invoice_payments_invoice_idx on public.invoice_payments(invoice_id);

-- What is wrong with p_items ([{description, quantity, unit_price}]), or null.
create function public.invoice_items_problem(p_items jsonb) returns text
language sql immutable as $$
  select case
    when jsonb_typeof(p_items) is distinct from 'array' or jsonb_array_length(p_items) = 0
      then 'Add at least one item.'
    when exists (select 1 from jsonb_array_elements(p_items) i where coalesce(trim(i ->> 'description'), '') = '')
      then 'Every item needs a description.'
    when exists (select 1 from jsonb_array_elements(p_items) i where coalesce((i ->> 'quantity')::numeric, 0) < 1)
      then 'Every item needs a quantity of at least 1.'
    when exists (select 1 from jsonb_array_elements(p_items) i where coalesce((i ->> 'unit_price')::numeric, 0) < 0)
      then 'Prices cannot be negative.'
  end
$$;

-- Replaces an invoice's lines and works out its subtotal, balance and status.
create function public.save_invoice_lines(p_invoice_id uuid, p_items jsonb) returns void
language plpgsql security definer set search_path = public as $$
begin
  delete from invoice_items where invoice_id = p_invoice_id;
  insert into invoice_items (shop_id, invoice_id, description, quantity, unit_price, line_total)
  select inv.shop_id, inv.id, trim(i ->> 'description'), (i ->> 'quantity')::integer,
         coalesce((i ->> 'unit_price')::numeric, 0), (i ->> 'quantity')::integer * coalesce((i ->> 'unit_price')::numeric, 0)
  from invoices inv, jsonb_array_elements(p_items) i
  where inv.id = p_invoice_id;
  perform refresh_invoice(p_invoice_id);
end $$;

create function public.refresh_invoice(p_invoice_id uuid) returns void
language sql security definer set search_path = public as $$
  update invoices inv
  set subtotal = t.subtotal,
      total = greatest(t.subtotal - inv.discount - inv.deposit, 0),
      status = case when t.subtotal - inv.discount - inv.deposit <= 0 then 'paid' else inv.status end
  from (select coalesce(sum(line_total), 0) as subtotal from invoice_items where invoice_id = p_invoice_id) t
  where inv.id = p_invoice_id
$$;

-- create_invoice: numbered INV-0001, INV-0002 … per shop. Returns the new invoice's id.
create function public.create_invoice(p_customer_name text, p_customer_phone text, p_status text,
  p_due_date date, p_discount numeric, p_deposit numeric, p_notes text, p_items jsonb) returns uuid
language plpgsql security definer set search_path = public as $$
declare
  v_shop uuid := require_shop();
  v_problem text := invoice_items_problem(p_items);
  v_no integer;
  v_id uuid;
begin
  if coalesce(trim(p_customer_name), '') = '' then raise exception 'Enter the customer''s name.'; end if;
  if v_problem is not null then raise exception '%', v_problem; end if;
  if coalesce(p_discount, 0) < 0 or coalesce(p_deposit, 0) < 0 then
    raise exception 'Discount and deposit cannot be negative.';
  end if;
  update shops set invoice_counter = invoice_counter + 1 where id = v_shop returning invoice_counter into v_no;
  insert into invoices (shop_id, invoice_no, customer_name, customer_phone, status, due_date, notes, discount, deposit)
  values (v_shop, 'INV-' || lpad(v_no::text, 4, '0'), trim(p_customer_name), trim(coalesce(p_customer_phone, '')),
          coalesce(nullif(p_status, ''), 'unpaid'), p_due_date, coalesce(p_notes, ''),
          coalesce(p_discount, 0), coalesce(p_deposit, 0))
  returning id into v_id;
  perform save_invoice_lines(v_id, p_items);
  return v_id;
end $$;

-- update_invoice: {ok, reason, message}; a paid invoice is not edited (reason 'paid').
create function public.update_invoice(p_invoice_id uuid, p_customer_name text, p_customer_phone text,
  p_due_date date, p_discount numeric, p_notes text, p_items jsonb) returns json
language plpgsql security definer set search_path = public as $$
declare
  inv invoices;
  v_problem text := invoice_items_problem(p_items);
begin
  select * into inv from invoices where id = p_invoice_id and shop_id = my_shop_id() for update;
  if not found then
    return json_build_object('ok', false, 'reason', 'not_found', 'message', 'This invoice no longer exists.');
  end if;
  if inv.status = 'paid' then
    return json_build_object('ok', false, 'reason', 'paid', 'message', 'This invoice is paid and can no longer be edited.');
  end if;
  if coalesce(trim(p_customer_name), '') = '' then v_problem := 'Enter the customer''s name.'; end if;
  if coalesce(p_discount, 0) < 0 then v_problem := 'Discount cannot be negative.'; end if;
  if v_problem is not null then
    return json_build_object('ok', false, 'reason', 'invalid', 'message', v_problem);
  end if;
  update invoices set customer_name = trim(p_customer_name), customer_phone = trim(coalesce(p_customer_phone, '')),
                      due_date = p_due_date, discount = coalesce(p_discount, 0), notes = coalesce(p_notes, '')
  where id = inv.id;
  perform save_invoice_lines(inv.id, p_items);
  return json_build_object('ok', true, 'reason', null, 'message', null);
end $$;

create function public.list_invoice_payments(p_invoice_id uuid) returns setof public.invoice_payments
language sql stable set search_path = public as $$
  select * from invoice_payments
  where invoice_id = p_invoice_id and shop_id = my_shop_id()
  order by created_at desc
$$;

-- record_invoice_payment: the payment raises the deposit and lowers the balance; paid when nothing
-- is due. Returns {ok, deposit, total}.
create function public.record_invoice_payment(p_invoice_id uuid, p_amount numeric, p_notes text) returns json
language plpgsql security definer set search_path = public as $$
declare
  inv invoices;
begin
  if p_amount is null or p_amount <= 0 then raise exception 'Enter an amount greater than zero.'; end if;
  select * into inv from invoices where id = p_invoice_id and shop_id = my_shop_id() for update;
  if not found then raise exception 'Invoice not found.'; end if;
  insert into invoice_payments (shop_id, invoice_id, amount, notes)
  values (inv.shop_id, inv.id, p_amount, coalesce(p_notes, ''));
  update invoices set deposit = deposit + p_amount where id = inv.id;
  perform refresh_invoice(inv.id);
  select * into inv from invoices where id = inv.id;
  return json_build_object('ok', true, 'deposit', inv.deposit, 'total', inv.total);
end $$;

-- ── Customers and custom (tailoring) orders ──────────────────────────────────────────────────

create table public.customers (
  id uuid primary key default gen_random_uuid(),
  shop_id uuid not null default public.my_shop_id() references public.shops(id) on delete cascade,
  name text not null,
  phone text not null default '',
  notes text not null default '',
  created_at timestamptz not null default now()
);
create index customers_shop_idx on public.customers(shop_id);

create table public.custom_orders (
  id uuid primary key default gen_random_uuid(),
  shop_id uuid not null default public.my_shop_id() references public.shops(id) on delete cascade,
  order_no integer,                          -- 1, 2, 3 … per shop, given on insert
  customer_id uuid references public.customers(id) on delete set null,
  customer_name text not null default '',
  customer_phone text,
  items_description text,
  measurements text not null default '',
  total_price numeric(12, 2) not null default 0,
  deposit_paid numeric(12, 2) not null default 0,
  balance_due numeric(12, 2) not null default 0,
  payment_method text not null default 'M-Pesa',
  status text not null default 'Pending',
  collection_date text not null default '',
  created_by uuid default auth.uid(),
  created_at timestamptz not null default now(),
  unique (shop_id, order_no)
);

create function public.number_custom_order() returns trigger
language plpgsql security definer set search_path = public as $$
begin
  update shops set order_counter = order_counter + 1 where id = new.shop_id
  returning order_counter into new.order_no;
  return new;
end $$;

create trigger custom_orders_number before insert on public.custom_orders
  for each row execute function public.number_custom_order();

create table public.custom_order_payments (
  id uuid primary key default gen_random_uuid(),
  shop_id uuid not null references public.shops(id) on delete cascade,
  order_id uuid not null references public.custom_orders(id) on delete cascade,
  amount numeric(12, 2) not null check (amount > 0),
  created_by uuid default auth.uid(),
  created_at timestamptz not null default now()
);
create index custom_order_payments_order_idx on public.custom_order_payments(order_id);

-- The app sends only order_id and amount; the shop is the order's (as the caller sees it).
create function public.set_payment_shop() returns trigger
language plpgsql as $$
begin
  new.shop_id := (select shop_id from custom_orders where id = new.order_id);
  return new;
end $$;

create trigger custom_order_payments_shop before insert on public.custom_order_payments
  for each row execute function public.set_payment_shop();

-- ── Row-level security ───────────────────────────────────────────────────────────────────────

alter table public.shops enable row level security;
alter table public.profiles enable row level security;
alter table public.notifications enable row level security;
alter table public.notification_reads enable row level security;
alter table public.expenses enable row level security;
alter table public.products enable row level security;
alter table public.sales enable row level security;
alter table public.invoices enable row level security;
alter table public.invoice_items enable row level security;
alter table public.invoice_payments enable row level security;
alter table public.customers enable row level security;
alter table public.custom_orders enable row level security;
alter table public.custom_order_payments enable row level security;

-- Shops: seen by their active members, edited by their ADMIN/CEO; made by create_shop.
create policy shops_select on public.shops for select to authenticated using (id = my_shop_id());
create policy shops_update on public.shops for update to authenticated
  using (id = my_shop_id() and is_shop_admin()) with check (id = my_shop_id());

-- Profiles: one's own always (pending and disabled members see only theirs); the shop's staff for
-- its active members; updates to one's own name, and to the staff by the shop's ADMIN/CEO.
create policy profiles_select on public.profiles for select to authenticated
  using (id = auth.uid() or shop_id = my_shop_id());
create policy profiles_update_own on public.profiles for update to authenticated
  using (id = auth.uid()) with check (id = auth.uid());
create policy profiles_update_staff on public.profiles for update to authenticated
  using (shop_id = my_shop_id() and is_shop_admin()) with check (shop_id = my_shop_id());

-- Notifications: those of one's shop addressed to one's role; written only by triggers.
create policy notifications_select on public.notifications for select to authenticated
  using (shop_id = my_shop_id() and my_role() = any (target_roles));
create policy notification_reads_own on public.notification_reads for all to authenticated
  using (user_id = auth.uid())
  with check (user_id = auth.uid() and exists (select 1 from notifications n where n.id = notification_id));

-- The shop's rows, for its active members. Sales, invoice lines and invoice payments are written
-- only through the functions above.
create policy expenses_shop on public.expenses for all to authenticated
  using (shop_id = my_shop_id()) with check (shop_id = my_shop_id());
create policy products_shop on public.products for all to authenticated
  using (shop_id = my_shop_id()) with check (shop_id = my_shop_id());
create policy sales_select on public.sales for select to authenticated using (shop_id = my_shop_id());
create policy invoices_shop on public.invoices for all to authenticated
  using (shop_id = my_shop_id()) with check (shop_id = my_shop_id());
create policy invoice_items_select on public.invoice_items for select to authenticated
  using (shop_id = my_shop_id());
create policy invoice_payments_select on public.invoice_payments for select to authenticated
  using (shop_id = my_shop_id());
create policy customers_shop on public.customers for all to authenticated
  using (shop_id = my_shop_id()) with check (shop_id = my_shop_id());
create policy custom_orders_shop on public.custom_orders for all to authenticated
  using (shop_id = my_shop_id()) with check (shop_id = my_shop_id());
create policy custom_order_payments_shop on public.custom_order_payments for all to authenticated
  using (shop_id = my_shop_id()) with check (shop_id = my_shop_id());

-- ── Grants ───────────────────────────────────────────────────────────────────────────────────

grant usage on schema public to anon, authenticated;
grant select, insert, update, delete on all tables in schema public to authenticated;
grant usage, select on all sequences in schema public to authenticated;
grant execute on all functions in schema public to authenticated;
