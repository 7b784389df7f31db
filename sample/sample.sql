-- Sample star schema for the accelerator: one fact table and three dimension tables.
SET client_min_messages = warning;
DROP TABLE IF EXISTS sales, product, customer, region;

CREATE TABLE product (
    product_id integer PRIMARY KEY,
    category varchar(30) NOT NULL,
    product_name varchar(30) NOT NULL,
    brand varchar(30) NOT NULL
);
INSERT INTO product VALUES
    (1, 'Drinks', 'Cola', 'Fizz'),
    (2, 'Drinks', 'Lemonade', 'Fizz'),
    (3, 'Drinks', 'Water', 'Spring'),
    (4, 'Food', 'Bread', 'Baker'),
    (5, 'Food', 'Cheese', 'Dairy'),
    (6, 'Food', 'Apples', 'Orchard'),
    (7, 'Non-Food', 'Soap', 'Clean');

CREATE TABLE region (
    region_id integer PRIMARY KEY,
    region_name varchar(30) NOT NULL
);
INSERT INTO region VALUES (1, 'North'), (2, 'South'), (3, 'West');

-- 1500 customers in 10 cities, so that the Customer hierarchy takes the paged branch.
CREATE TABLE customer (
    customer_id integer PRIMARY KEY,
    city varchar(30) NOT NULL,
    customer_name varchar(30) NOT NULL
);
INSERT INTO customer
SELECT i, 'City ' || lpad((i % 10)::text, 2, '0'), 'Customer ' || lpad(i::text, 4, '0')
FROM generate_series(1, 1500) AS i;

CREATE TABLE sales (
    product_id integer NOT NULL REFERENCES product,
    region_id integer NOT NULL REFERENCES region,
    customer_id integer NOT NULL REFERENCES customer,
    quantity integer NOT NULL,
    amount numeric(10, 2) NOT NULL
);
INSERT INTO sales
SELECT i % 7 + 1, i % 3 + 1, i % 1500 + 1, i % 5 + 1, (i % 5 + 1) * (i % 7 + 1) * 1.25
FROM generate_series(1, 3000) AS i;
